/*
 * Updates the list activity's player widgets from audio service broadcasts, but only while the
 * service is playing this activity's own playlist, so playback of another playlist never moves
 * this seek bar. A state change redraws the rows. A position change moves the seek bar and the
 * time label. An error replaces the status text.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast14394$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast14394 activity;

	public Podcast14394$AudioServiceReceiver(Podcast14394 podcast) {
		super();
		activity = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlayingThisPlaylist()) {
			if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.ralvedex.maha.extra.STATE");
				intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) {
				// onStop clears seekBar, so positions that arrive after it are dropped. The same
				// millisecond value drives both the bar and the formatted label.
				if (activity.seekBar != null) {
					int positionValue = intent.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(positionValue);
					activity.setCurrentTimeText(TimeFormatter.formatMillis(positionValue));
				}
			} else if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ralvedex.maha.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setStatusText(errorMessage);
				}
			}
		}
	}
}
