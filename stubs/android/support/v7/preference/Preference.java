package android.support.v7.preference;

import android.content.Context;
import android.widget.TextView;

/**
 * Small stand-in for the Support preference library's Preference: a keyed setting with a title
 * and a summary, shown as one row of the preference screen.
 */
public class Preference {
    final Context context;
    final String key;
    final CharSequence title;
    CharSequence summary;
    /** The row's summary text while the preference is shown, else null. */
    TextView summaryView;

    Preference(Context context, String key, CharSequence title, CharSequence summary) {
        this.context = context;
        this.key = key;
        this.title = title;
        this.summary = summary;
    }

    /** Sets the summary, also on the row when shown. */
    public void setSummary(CharSequence summary) {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }
}
