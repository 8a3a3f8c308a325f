/*
 * Shows the audio service's playback broadcasts on the podcast list screen, but only while the
 * service plays this activity's playlist, as isPlaylistPlaying checks. State changes redraw the
 * rows, position changes move the seek bar and the time text, and an error message replaces the
 * track title.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Podcast14392$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast14392 activity;
	
	public  Podcast14392$AudioServiceReceiver(final Podcast14392 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast14392 activity = this.activity;
		final String action = intent.getAction();
		if (activity.isPlaylistPlaying()) {
			if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.ralvedex.maha.extra.STATE");
				intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);
				final BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
				if (ba != null) {
					ba.notifyDataSetChanged();
				}
			} else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while progressSeekBar is null, which onStop sets.
				// The time view is looked up on first use and cached on the activity.
				if (activity.progressSeekBar != null) {
					final int seekPosition = intent.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);
					activity.progressSeekBar.setProgress(seekPosition);
					final String s = TimeFormatter.formatMillis(seekPosition);
					if (activity.currentTimeView == null) {
						activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
					}
					if (activity.currentTimeView != null) {
						activity.currentTimeView.setText(s);
					}
				}
			} else if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ralvedex.maha.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
				// A missing message leaves the title as it was.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
