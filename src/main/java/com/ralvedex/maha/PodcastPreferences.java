/*
 * Shows the play-mode preference screen and lets other code read the chosen default through
 * getDefaultPlayMode. While the screen is in the foreground it listens for preference changes and
 * keeps each list preference's summary set to its selected entry text; the listener is registered
 * in onResume and removed in onPause.
 */
package com.ralvedex.maha;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * A screen, consisting of a list of preferences, 
 * to allow the user to set the default play mode.
 */
public class PodcastPreferences extends SherlockPreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference playModePreference;

	/**
	 * Reads DEFAULT_PLAY_MODE from the default shared preferences and falls back to STREAM when
	 * nothing is stored; a stored name that matches no PlayMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static PlayMode getDefaultPlayMode(Context aContext)
	{
		PlayMode result = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		if (prefs != null)
		{
			result = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return result;
	}

	/**
	 * Called when preference activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.podcast_prefs);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActionBarHelper.configure(actionBar, true, false);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}

		// Same key that getDefaultPlayMode reads.
		playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
	}

	/**
	 * Called when the activity is about to start interacting with the user.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Refreshed here because the value may have changed while the screen was not listening.
		playModePreference.setSummary(playModePreference.getEntry().toString());

		final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	/**
	 * Called when shared preferences are changed.
	 */
	public void onSharedPreferenceChanged(SharedPreferences aPrefs, String aKey)
	{
		Preference param = findPreference(aKey);
		// Only list preferences get a new summary; changes to other keys are ignored.
		if (param instanceof ListPreference)
		{
			ListPreference lpref = (ListPreference)param;
			param.setSummary(lpref.getEntry());
		}
	}

	/**
	 * Called when the activity becomes visible.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		final SharedPreferences prefs =
			PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		ActivityHooks.onStop(this);
	}
}
