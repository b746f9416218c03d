package com.mivorio.dev468896.app479696;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the URIs and intents the web screen hands to other apps: dialer, mail, maps, market,
 * YouTube and messaging links, the app's own "mivorio:" links, and the browser.
 */
public final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The link in the form the apps of its scheme take: "mailto://a@b.c" becomes "mailto:a@b.c",
     * while market: links keep their "market://details?id=..." form. The tag is the caller's code
     * for the kind of link; the form depends on the scheme alone.
     */
    public static Uri buildUri(Uri uri, int tag) {
        String part = uri.getEncodedSchemeSpecificPart();
        // Opaque links such as "tel:123", and links with no scheme-specific part, are already in
        // the form their apps take.
        if ("market".equals(uri.getScheme()) || part == null || !part.startsWith("//")) {
            return uri;
        }
        String fragment = uri.getEncodedFragment();
        return Uri.parse(uri.getScheme() + ":" + part.substring(2)
                + (fragment != null ? "#" + fragment : ""));
    }

    /**
     * The web address of a link, for the browser: http(s) links as they are, market: and
     * vnd.youtube: links as their Play Store and YouTube pages. Any other link has none and
     * throws IllegalArgumentException.
     */
    public static Uri toAlternateUri(Uri uri) {
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return uri;
        }
        // A market: link with no query has no web page and falls through to the exception.
        if ("market".equals(scheme) && uri.getQuery() != null) {
            return Uri.parse("https://play.google.com/store/apps/details?" + uri.getEncodedQuery());
        }
        if ("vnd.youtube".equals(scheme)) {
            String id = uri.getSchemeSpecificPart().replaceFirst("^/+", "");
            return Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(id));
        }
        throw new IllegalArgumentException("No web address for " + uri);
    }

    /**
     * The intent of a "mivorio://Screen/page" link: it starts the app's screen class Screen and,
     * when a page follows, passes "/page" as the NAVIGATION_PAGE the web screen opens.
     */
    public static Intent forCustomUri(Context context, Uri uri) {
        String packageName = context.getPackageName();
        Intent intent = new Intent();
        // The link's host must be the simple name of a screen class in the app's package.
        intent.setClassName(context, packageName + "." + uri.getHost());
        String page = uri.getPath();
        // A path of "/" or none adds no page.
        if (page != null && page.length() > 1) {
            intent.putExtra(packageName + ".NAVIGATION_PAGE", page);
        }
        return intent;
    }

    /** A VIEW intent that a browser takes. */
    public static Intent forBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        return intent;
    }
}
