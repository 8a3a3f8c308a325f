package com.ralvedex.maha;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a screen from a list screen; ActivityHooks.startActivity runs it.
 */
public class ActivityStarter implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public ActivityStarter(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
