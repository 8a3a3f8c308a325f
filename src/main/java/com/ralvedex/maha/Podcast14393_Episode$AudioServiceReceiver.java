/*
 * Keeps the episode screen in step with broadcasts from the audio service. A state change is
 * applied only when it is for player type 2 and the playlist's current item is the displayed
 * track. Any other state change gives the screen a stopped look. Position reports move the seek
 * bar and time for the displayed episode and pass the position to the cache. A track change moves
 * the screen to the new index, and an error sets ERROR while the service is bound.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14393_Episode$AudioServiceReceiver extends BroadcastReceiver {

	final Podcast14393_Episode episode;
	
	public Podcast14393_Episode$AudioServiceReceiver(Podcast14393_Episode episode) {
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String strAction = intent.getAction();
		if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(strAction)) {			
			String state = intent.getStringExtra("com.ralvedex.maha.extra.STATE");
			
			int playerType = intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);
			AudioItem currentItem = intent.getParcelableExtra("com.ralvedex.maha.extra.CURRENT_ITEM");

			// Any mismatch means another track is meant, and the bar returns to zero with the play
			// button showing. Mismatches include another player type, a missing item, or a current
			// index different from trackIndex.
			if ((playerType != 2) || (episode.playlist == null) || 
					(currentItem == null) || 
					(episode.playlist.getCurrentIndex() != episode.trackIndex) || 
					(!currentItem.isSameAs(episode.playlist.getCurrentItem()))) {
				episode.resetProgress();
				episode.updateButtons(false);
				episode.startProgressAnimation();
			} else {
				// state must name a PlayerState constant exactly; the pause button shows only for
				// Playing.
				PlayerState playerState = PlayerState.valueOf(state);
				episode.updateButtons(playerState == PlayerState.Playing);
				if (playerState == PlayerState.Playing) {
					episode.updateSeekBar();
					episode.startProgressAnimation();
					episode.setStatus(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.PLAYING));
				} else if (playerState == PlayerState.Paused) {
					episode.stopProgressAnimation();
					episode.setStatus(CacheStatus.PAUSED);
				} else if (playerState == PlayerState.Stopped) {
					episode.resetProgress();
					episode.startProgressAnimation();
					episode.setStatus(episode.getStatusOrDefault(episode.getCurrentUri(), CacheStatus.STOPPED));
				} else if (playerState == PlayerState.Preparing) {
					episode.startProgressAnimation();
					if (episode.playlist != null) {
						AudioItem currentItem2 = episode.playlist.getItem(episode.trackIndex);
						// Buffering is shown only for a remote item that is not yet cached; local
						// or cached items keep their status text.
						if (currentItem2 != null && currentItem2.isRemote() && (episode.audioCache == null || !(episode.audioCache.isCached(currentItem2.getUri()))))
							episode.setStatusText(episode.getString(R.string.buffering));
					}
				}
				if (PlayerState.valueOf(state) == PlayerState.Playing)
		        	episode.updateGotoItem();
			}
		} else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(strAction)) {
			String file = intent.getStringExtra("com.ralvedex.maha.extra.FILE");
			if (episode.isCurrentEpisode(file)) {
				// The position is in milliseconds, the unit of this screen's seek bar and of
				// formatMillis; a missing extra counts as 0.
				int seekPos = intent.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);
				if (episode.getSeekBar() != null) {
					episode.seekBar.setProgress(seekPos);
					episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				}
				if (episode.audioCache != null)
					episode.audioCache.setItemSize(file, seekPos);
			}
		} else if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(strAction)) {
			// Nothing to update for now-playing text changes
		} 
		else if ("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(strAction)) {
			int newTrack = intent.getIntExtra("com.ralvedex.maha.extra.TRACK_INDEX", -1);
			// Only a different index redraws the screen, so a repeated report for the shown track
			// costs nothing.
			if (newTrack != episode.trackIndex) {
				episode.showTrack(newTrack);
			}
		} 
		else if ("com.ralvedex.maha.broadcast.ERROR".equals(strAction)) {
			// Errors are shown only while the service is bound.
			if (episode.audioService != null) {
				episode.setStatus(CacheStatus.ERROR);
			}
        }
	}
}
