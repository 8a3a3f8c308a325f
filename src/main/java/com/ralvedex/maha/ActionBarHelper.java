package com.ralvedex.maha;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up the action bar of the podcast screens and the preferences screen, maps each podcast's
 * list screen to an index and a title, and adds and handles the menu items every screen shares.
 */
public final class ActionBarHelper
{
	/** The list screens, in the order of the podcast_titles array. */
	private static final String[] LIST_CLASSES = {
		"com.ralvedex.maha.Podcast14392", "com.ralvedex.maha.Podcast14393",
		"com.ralvedex.maha.Podcast14394", "com.ralvedex.maha.Podcast14395",
		"com.ralvedex.maha.Podcast14396", "com.ralvedex.maha.Podcast14397",
		"com.ralvedex.maha.Podcast14398"
	};

	/**
	 * Home goes up when homeAsUp is set; a non-null title (from the getTitle lookup by key) is shown.
	 */
	static void setupActionBar(ActionBar bar, boolean homeAsUp, CharSequence title)
	{
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		bar.setHomeButtonEnabled(homeAsUp);
		if (title != null)
		{
			bar.setTitle(title);
		}
	}

	static void setTitle(ActionBar bar, CharSequence title)
	{
		bar.setTitle(title);
	}

	/**
	 * The index of the given list class, or -1 when it is not one of the podcasts.
	 */
	static int findTitleIndex(Context ctx, String listClassName)
	{
		for (int i = 0; i < LIST_CLASSES.length; i++)
		{
			if (LIST_CLASSES[i].equals(listClassName))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * The app's name for "list", else null.
	 */
	CharSequence getTitle(Context ctx, String key)
	{
		return "list".equals(key) ? ctx.getText(R.string.app_name) : null;
	}

	/**
	 * The podcast's title at that index, or the app's name when the index is out of range.
	 */
	static String getTitle(Context ctx, int index)
	{
		String[] titles = ctx.getResources().getStringArray(R.array.podcast_titles);
		return index >= 0 && index < titles.length ? titles[index] : ctx.getString(R.string.app_name);
	}

	/**
	 * The index of the calling list screen.
	 */
	static int getThemeId(Context ctx)
	{
		return findTitleIndex(ctx, ctx.getClass().getName());
	}

	/**
	 * Puts the podcast at that index on the bar: its title.
	 */
	static void applyTheme(Activity activity, ActionBar bar, int index)
	{
		bar.setTitle(getTitle(activity, index));
	}

	static void refreshTheme(ActionBar bar, int index)
	{
		bar.setTitle(getTitle(bar.getThemedContext(), index));
	}

	/**
	 * Adds the items every screen shares. They have no icons, so showIcons changes nothing.
	 */
	static void addMenuItems(MenuInflater inflater, Menu menu, boolean showIcons)
	{
		inflater.inflate(R.menu.common_options_menu, menu);
	}

	/**
	 * Home goes back to the list; About shows dialog 0. False for any other item.
	 */
	static boolean handleMenuItem(Activity activity, MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			activity.finish();
			return true;
		case R.id.about:
			activity.showDialog(0);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Sets up the preferences screen's bar. No meaning of flag follows from the code, so it is unused.
	 */
	static void configure(ActionBar bar, boolean homeAsUp, boolean flag)
	{
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
	}
}
