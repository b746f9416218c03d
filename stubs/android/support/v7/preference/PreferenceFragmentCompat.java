/*
 * Lists the screen's preferences as plain title and summary rows in a scrolling column, not the
 * library's RecyclerView; only list preferences answer a tap.
 */
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Small stand-in for the Support preference library's PreferenceFragmentCompat: lists the
 * preferences of its screen as title and summary rows; tapping a list preference offers its
 * entries.
 */
public abstract class PreferenceFragmentCompat extends Fragment {
    /** The message that shows the screen. */
    protected static final int MSG_BIND_PREFERENCES = 1;

    protected PreferenceManager preferenceManager;
    protected Context styledContext;
    /** True once a screen is set. */
    protected boolean havePrefs;
    /** True once the view exists. */
    protected boolean initDone;
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES) {
                showScreen();
            }
        }
    };
    private LinearLayout list;

    /** Sets the screen's preferences, after super.onCreate. */
    public abstract void onCreatePreferences();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity itself; the library wraps it in the theme's preferenceTheme and throws when
        // none is set.
        styledContext = getActivity();
        preferenceManager = new PreferenceManager(styledContext);
        // Takes no arguments, unlike the library's onCreatePreferences(Bundle, String).
        onCreatePreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ScrollView view = new ScrollView(styledContext);
        list = new LinearLayout(styledContext);
        list.setOrientation(LinearLayout.VERTICAL);
        view.addView(list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (havePrefs) {
            showScreen();
        }
        initDone = true;
    }

    @Override
    public void onDestroyView() {
        handler.removeMessages(MSG_BIND_PREFERENCES);
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().onDetached();
        }
        initDone = false;
        list = null;
        super.onDestroyView();
    }

    /** Returns the screen. */
    public PreferenceScreen getPreferenceScreen() {
        return preferenceManager.preferenceScreen;
    }

    /** Returns the screen's preference with the key, or null. */
    public Preference findPreference(String key) {
        return getPreferenceScreen() != null ? getPreferenceScreen().findPreference(key) : null;
    }

    private void showScreen() {
        if (list == null || getPreferenceScreen() == null) {
            return;
        }
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(styledContext);
        for (final Preference preference : getPreferenceScreen().preferences) {
            View row = inflater.inflate(android.R.layout.simple_list_item_2, list, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
            preference.summaryView = (TextView) row.findViewById(android.R.id.text2);
            preference.summaryView.setText(preference.summary);
            if (preference instanceof ListPreference) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListPreference) preference).showDialog(styledContext);
                    }
                });
            }
            list.addView(row);
        }
    }
}
