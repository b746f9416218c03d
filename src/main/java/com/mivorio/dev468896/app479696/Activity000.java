package com.mivorio.dev468896.app479696;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the app's screens by the titles of activity_000_titles and opens the class
 * at the same index of activity_000_classes (names without the package).
 */
public class Activity000 extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_titles)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The titles and classes arrays must stay parallel: the same position picks the row shown
        // and the class opened.
        String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        Intent intent = new Intent();
        // The class name is appended to the app's package name, so each entry must name a class in
        // that package.
        intent.setClassName(this, getPackageName() + "." + classes[position]);
        startActivity(intent);
    }
}
