package com.mivorio.dev468896.app479696;

import android.net.Uri;

/**
 * Sorts the URIs the web screen meets: the app's own "mivorio:" links, the ones that must stay
 * in the WebView, and the text shown for a URI in messages.
 */
public final class UriClassifier {
    /** The app's own scheme, as in mivorio://Website362156/page.html. */
    static final String CUSTOM_SCHEME = "mivorio";

    /** Longest text formatForDisplay keeps, ellipsis included. */
    private static final int DISPLAY_LENGTH = 60;

    private UriClassifier() {
    }

    public static boolean isCustomUri(Uri uri) {
        // The comparison is case-sensitive, and a URI without a scheme gives null here, so it is
        // not custom.
        return CUSTOM_SCHEME.equals(uri.getScheme());
    }

    /**
     * True for URIs that never leave the WebView: local file: pages (the app's asset pages among
     * them) and the about:, javascript: and data: forms.
     */
    public static boolean isBlockedUri(Uri uri) {
        String scheme = uri.getScheme();
        // A URI without a scheme is not blocked.
        return "file".equals(scheme) || "about".equals(scheme)
                || "javascript".equals(scheme) || "data".equals(scheme);
    }

    /**
     * The number of a tel: URI as a plain tel:number URI; "tel://123" becomes "tel:123".
     */
    public static Uri getTelNumber(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.parse("tel:" + number);
    }

    /** The URI as a reader sees it, with its escapes decoded. */
    public static String getDisplayName(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Shortens a long text to DISPLAY_LENGTH characters, ending it with an ellipsis. */
    public static String formatForDisplay(String text) {
        if (text == null || text.length() <= DISPLAY_LENGTH) {
            return text;
        }
        // 59 characters plus the ellipsis make 60; null and short texts are returned unchanged.
        return text.substring(0, DISPLAY_LENGTH - 1) + "\u2026";
    }
}
