/*
 * Listens for the two result broadcasts of SetRingtoneService and is registered and unregistered
 * with the activity's other receivers; a match on either action changes no state.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14394$SetRingtoneReceiver extends BroadcastReceiver {
	final Podcast14394 activity;

	public Podcast14394$SetRingtoneReceiver(Podcast14394 podcast) {
		super();
		activity = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ralvedex.maha.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.ralvedex.maha.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
