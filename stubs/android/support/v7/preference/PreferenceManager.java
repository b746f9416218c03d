package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Small stand-in for the Support preference library's PreferenceManager: reads preferences XML
 * into a screen and holds the screen shown.
 */
public class PreferenceManager {
    private static final String NS = "http://schemas.android.com/apk/res/android";

    /** The current screen. */
    public PreferenceScreen preferenceScreen;

    final Context context;

    public PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the preferences XML: its ListPreference children are added to the current screen,
     * or to a new one when there is none. Returns that screen.
     */
    public PreferenceScreen inflateFromResource(Context context, int resId, PreferenceScreen current) {
        PreferenceScreen screen = current != null ? current : new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            int type;
            while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // Only ListPreference tags are read; the library inflates every preference type
                // and nests screens.
                if (type == XmlPullParser.START_TAG
                        && parser.getName().endsWith("ListPreference")) {
                    CharSequence defaultValue = text(context, parser, "defaultValue");
                    screen.preferences.add(new ListPreference(context,
                            parser.getAttributeValue(NS, "key"),
                            text(context, parser, "title"),
                            text(context, parser, "summary"),
                            context.getResources().getTextArray(
                                    parser.getAttributeResourceValue(NS, "entries", 0)),
                            context.getResources().getTextArray(
                                    parser.getAttributeResourceValue(NS, "entryValues", 0)),
                            defaultValue != null ? defaultValue.toString() : null));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            throw new RuntimeException("Cannot read preferences XML", e);
        } finally {
            parser.close();
        }
        return screen;
    }

    /** An attribute's text, looked up when it names a resource. */
    private static CharSequence text(Context context, XmlResourceParser parser, String name) {
        int resId = parser.getAttributeResourceValue(NS, name, 0);
        return resId != 0 ? context.getText(resId) : parser.getAttributeValue(NS, name);
    }
}
