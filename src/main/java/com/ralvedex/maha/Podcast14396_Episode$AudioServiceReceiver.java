/*
 * Updates the episode screen from the player service's broadcasts. A state change is applied only
 * when it comes from this screen's player type and concerns the very track on display; any other
 * state change puts the controls back to idle. A position change moves the seek bar and stores the
 * position for the file, and a track change loads the new track. An error sets the ERROR status
 * while the player is bound. The episode registers this receiver in onStart and unregisters it in
 * onStop.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14396_Episode$AudioServiceReceiver extends BroadcastReceiver {
	final Podcast14396_Episode episode;

	public Podcast14396_Episode$AudioServiceReceiver(final Podcast14396_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) {
			final String state = intent.getStringExtra("com.ralvedex.maha.extra.STATE");
			final int playerType = intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);
			final AudioItem audioItem =
				(AudioItem) intent.getParcelableExtra("com.ralvedex.maha.extra.CURRENT_ITEM");
			
			// Accepted only when the player type is 2 (the episode's PLAYER_TYPE), the playlist's
			// current index is the shown track, and the broadcast item is the playlist's current
			// item.
			if (playerType == 2 && episode.playlist != null &&
			  audioItem != null && episode.playlist.getCurrentIndex() == episode.currentTrack &&
			  audioItem.isSameAs(episode.playlist.getCurrentItem())) {
				final PlayerState playerState = PlayerState.valueOf(state);
				
				// The pause button shows only while Playing; every other state shows play.
				episode.setPlayButtonState(playerState == PlayerState.Playing);
				
				if (playerState == PlayerState.Playing) {
					episode.updateSeekBar();
					episode.showTimeDisplay();
					episode.setStatus(episode.resolveStatus(episode.getCurrentUri(),
						CacheStatus.PLAYING));
				}
				else if (playerState == PlayerState.Paused) {
					episode.stopProgressTimer();
					episode.setStatus(CacheStatus.PAUSED);
				}
				else if (playerState == PlayerState.Stopped) {
					episode.resetProgress();
					episode.showTimeDisplay();
					episode.setStatus(episode.resolveStatus(episode.getCurrentUri(),
						CacheStatus.STOPPED));
				}
				else if (playerState == PlayerState.Preparing) {
					episode.showTimeDisplay();
					
					if (episode.playlist != null) {
						final AudioItem item =
							episode.playlist.getItem(episode.currentTrack);
						
						// Buffering is shown for a remote item that is not cached, or for any
						// remote item while the cache service is unbound.
						if (item != null && item.isRemote() &&
						  (episode.audioCache == null ||
						   !episode.audioCache.isCached(item.getUri()))) {
							episode.showStatus(episode.getString(R.string.buffering));
						}
					}
				}
				
				// Also update "goto current track" menu item as needed
				final PlayerState newState = PlayerState.valueOf(state);
				
				if (newState == PlayerState.Playing) {
					episode.updateGotoItem();
				}
			}
			else {
				// Reset timer
				episode.resetProgress();
						
				// Show idle state
				episode.setPlayButtonState(false);
				episode.showTimeDisplay();
			}
		}
		else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) {
			final String uri =
				intent.getStringExtra("com.ralvedex.maha.extra.FILE");
			
			// isCurrentFile rejects a null or empty URI, so a broadcast without FILE does nothing.
			if (episode.isCurrentFile(uri)) {
				final int position =
					intent.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);
				
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(
						position));
				}
				
				if (episode.audioCache != null) {
					// Stored with setItemSize, the call startPlayback and the seek listener also
					// use for the position.
					episode.audioCache.setItemSize(uri, position);
				}
			}
		}
		else if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			// Now-playing text is not shown here
	    }
		else if ("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(action)) {
			final int trackIndex =
				intent.getIntExtra("com.ralvedex.maha.extra.TRACK_INDEX", -1);
			
			// A broadcast for the track already shown is skipped, so the screen is not rebuilt.
			if (trackIndex != episode.currentTrack) {
				episode.loadTrack(trackIndex);
			}
		}
		else if ("com.ralvedex.maha.broadcast.ERROR".equals(action)) {
			// Ignored while no player is bound.
			if (episode.audioService != null) {
				 episode.setStatus(CacheStatus.ERROR);
			}
		}
	}
}
