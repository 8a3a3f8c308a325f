/*
 * Keeps the episode screen in step with the audio service's broadcasts about player state, play
 * position, track changes and errors. State changes are applied only when they concern the shown
 * track, and then drive the play and pause buttons, the seek bar, the blinking paused time and the
 * status text the same way showTrack does when a track is shown. Position updates move the seek
 * bar and store the position with the cache service.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14392_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast14392_Episode episode;

	public Podcast14392_Episode$AudioServiceReceiver(Podcast14392_Episode activity) {
		this.episode = activity;
	} // ctor

	@Override
	public void onReceive(Context context, Intent intent) { // handle events
		String action = intent.getAction();

		if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("com.ralvedex.maha.extra.STATE");
			int playerType = intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);
			AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.ralvedex.maha.extra.CURRENT_ITEM");

			// Applies only when player type 2 reports and the playlist's current index and item
			// both match the shown track; any other state change resets the controls to not
			// playing.
			if ((playerType == 2 && episode.playlist != null)
					&& (audioItem != null) && episode.playlist.getCurrentIndex() == episode.currentTrack
					&& audioItem.isSameAs(episode.playlist.getCurrentItem())) {

				episode.setPlayingButtons(PlayerState.valueOf(state) == PlayerState.Playing);

				// Playing hands the bar to setupSeekBar, which also schedules the once-a-second
				// updater; Paused starts the blinking time instead.
				if (PlayerState.valueOf(state) == PlayerState.Playing) {
					episode.setupSeekBar();
					episode.stopIndicator();

					episode.updateStatus(episode.statusOrDefault(episode.getCurrentFile(), CacheStatus.PLAYING));
				} else if (PlayerState.valueOf(state) == PlayerState.Paused) {
					episode.startIndicator();
					episode.updateStatus(CacheStatus.PAUSED);
				} else if (PlayerState.valueOf(state) == PlayerState.Stopped) {
					episode.resetProgress();
					episode.stopIndicator();
					episode.updateStatus(episode.statusOrDefault(episode.getCurrentFile(), CacheStatus.STOPPED));
				} else if(PlayerState.valueOf(state)== PlayerState.Preparing) {
					episode.stopIndicator();

					if(episode.playlist != null) {
						AudioItem playerItem = episode.playlist.getItem(episode.currentTrack);

						// The buffering text appears only for a remote item not yet in the cache;
						// a cached one skips it.
						if(playerItem != null && playerItem.isRemote()) {
							boolean cached = episode.cacheService != null ? episode.cacheService.isCached(playerItem.getUri()) : false;

							if (!cached) {
								episode.setStatusText(episode.getString(R.string.buffering));
							}
						}
					}
				}

				if (PlayerState.valueOf(state)== PlayerState.Playing) {
					episode.updateGotoMenu();
				}
			} else {
				episode.resetProgress();
				episode.setPlayingButtons(false);
				episode.stopIndicator();
			}
		} else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) {
			String location = intent.getStringExtra("com.ralvedex.maha.extra.FILE");

			// isCurrentFile rejects null and empty names, so a broadcast without a FILE extra is
			// ignored.
			if (episode.isCurrentFile(location)) {
				int seekPosition = intent.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);

				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekPosition);
					episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
				}

				if (episode.cacheService != null) { // keeps the position in the cache
					// Stores the latest position for the file on every broadcast, whether or not
					// the bar exists.
					episode.cacheService.setItemSize(location, seekPosition);
				}
			}
		} else if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// nothing to do
		}
		else if("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.ralvedex.maha.extra.TRACK_INDEX", -1);

				// A missing index arrives as -1; showTrack changes nothing when the playlist has
				// no item at the given index.
				if (trackIndex != episode.currentTrack) {
					episode.showTrack(trackIndex);
				}
			} else if("com.ralvedex.maha.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound.
				if (episode.audioService != null) {
					episode.updateStatus(CacheStatus.ERROR);
				} // if
			}
	} // onReceive
} // AudioServiceReceiver
