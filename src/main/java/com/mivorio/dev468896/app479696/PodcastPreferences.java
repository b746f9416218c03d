/*
 * Hosts the podcast settings screen: a toolbar used as the action bar, with the preference
 * fragment placed in a container. The static getDefaultPlayMode reads the chosen play mode from
 * default shared preferences and falls back to STREAM.
 */
package com.mivorio.dev468896.app479696;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
	/**
	 * Preference key shared by getDefaultPlayMode and the fragment that edits it.
	 */
	public static final String DEFAULT_PLAY_MODE_PREF = "DEFAULT_PLAY_MODE";

	protected Toolbar toolbar;
			
	public static PlayMode getDefaultPlayMode(Context context) {
		PlayMode result = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (prefs != null) {
			// Returns STREAM when the key is unset; a stored string that is not a PlayMode name
			// makes valueOf throw.
			result = PlayMode.valueOf(prefs.getString(DEFAULT_PLAY_MODE_PREF, PlayMode.STREAM.name()));
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// The fragment is replaced into the container on every onCreate, including after
		// recreation.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);

			// The Up arrow is handled in onOptionsItemSelected by finishing this activity.
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
    @Override
    public void onResume() {
		super.onResume();
	}
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Lets the ad banner loader react when this activity leaves the screen.
		AdBannerLoader.onActivityStop(this);
	}
}
