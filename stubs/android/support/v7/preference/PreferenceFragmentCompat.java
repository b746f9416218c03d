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
    protected PreferenceManager a_4;
    protected Context d_3;
    /** True once a screen is set. */
    protected boolean b;
    /** True once the view exists. */
    protected boolean c;
    /** Message 1 shows the screen. */
    protected Handler e = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showScreen();
            }
        }
    };
    private LinearLayout list;

    /** Sets the screen's preferences, after super.onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_3 = getActivity();
        a_4 = new PreferenceManager(d_3);
        a();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ScrollView view = new ScrollView(d_3);
        list = new LinearLayout(d_3);
        list.setOrientation(LinearLayout.VERTICAL);
        view.addView(list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (b) {
            showScreen();
        }
        c = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(1);
        if (b() != null) {
            b().l();
        }
        c = false;
        list = null;
        super.onDestroyView();
    }

    /** Returns the screen. */
    public PreferenceScreen b() {
        return a_4.c;
    }

    /** Returns the screen's preference with the key, or null. */
    public Preference a(String key) {
        return b() != null ? b().c(key) : null;
    }

    private void showScreen() {
        if (list == null || b() == null) {
            return;
        }
        list.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(d_3);
        for (final Preference preference : b().preferences) {
            View row = inflater.inflate(android.R.layout.simple_list_item_2, list, false);
            ((TextView) row.findViewById(android.R.id.text1)).setText(preference.title);
            preference.summaryView = (TextView) row.findViewById(android.R.id.text2);
            preference.summaryView.setText(preference.summary);
            if (preference instanceof ListPreference) {
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ListPreference) preference).showDialog(d_3);
                    }
                });
            }
            list.addView(row);
        }
    }
}
