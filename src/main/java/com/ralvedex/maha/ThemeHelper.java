package com.ralvedex.maha;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.ListView;

/**
 * Makes a list screen's list see-through, so that the background image shows.
 */
public final class ThemeHelper
{
	private ThemeHelper()
	{
	}

	static void apply(Activity a)
	{
		if (a instanceof ListActivity)
		{
			ListView list = ((ListActivity)a).getListView();
			list.setBackgroundColor(0);
			list.setCacheColorHint(0);
		}
	}
}
