package com.ralvedex.maha;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks every screen calls. Nothing in the code asks anything of them but
 * startActivity, so the others are empty.
 */
public final class ActivityHooks
{
	private ActivityHooks()
	{
	}

	static void onCreate(Activity a)
	{
	}

	static void onCreate(Activity a, LinearLayout contentLayout)
	{
	}

	static void onStart(Activity a)
	{
	}

	static void onResume(Activity a)
	{
	}

	static void onPause(Activity a)
	{
	}

	static void onStop(Activity a)
	{
	}

	static void onDestroy(Activity a)
	{
	}

	static void onBackPressed(Activity a)
	{
	}

	static void onRestart()
	{
	}

	/**
	 * Runs the starter, which opens the screen.
	 */
	static void startActivity(Activity a, ActivityStarter starter)
	{
		starter.run();
	}
}
