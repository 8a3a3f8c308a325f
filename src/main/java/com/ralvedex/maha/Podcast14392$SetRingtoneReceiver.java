/*
 * Listens for the ringtone service's two result actions, RINGTONE_SET and ERROR, while the
 * activity keeps it registered between onStart and onStop; neither branch changes the activity.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14392$SetRingtoneReceiver extends BroadcastReceiver {

	final Podcast14392 activity;
	
	public  Podcast14392$SetRingtoneReceiver(final Podcast14392 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.ralvedex.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.ralvedex.maha.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
