package com.ralvedex.maha;

import android.content.Context;

/**
 * Looks up a screen's action-bar title by the screen's key.
 */
public class ActionBarHelper2
{
	/**
	 * The app's name for "list", else null.
	 */
	CharSequence getTitle(Context ctx, String key)
	{
		return "list".equals(key) ? ctx.getText(R.string.app_name) : null;
	}
}
