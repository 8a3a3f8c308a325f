/*
 * Mirrors the audio service's playback broadcasts onto one Podcast14398_Episode screen, which
 * registers this receiver in onStart for state, position, now-playing text, track and error
 * actions and unregisters it in onStop. A state change drives the screen only when it comes from
 * player type 2, the playlist's current index is the shown track and the broadcast item is the
 * playlist's current item; any other state change resets the seek bar, buttons and blinking time.
 * Position changes move the seek bar and time and are handed to the cache service, and a track
 * change switches the screen through showTrack.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for updates from a playing audio service.
 */
public class Podcast14398_Episode$AudioServiceReceiver extends BroadcastReceiver {
    final Podcast14398_Episode episode;

    public Podcast14398_Episode$AudioServiceReceiver(Podcast14398_Episode episode) {
        super();
        this.episode = episode;
    }

    /**
     * Any broadcast from the service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) {
            final String state = intent.getStringExtra("com.ralvedex.maha.extra.STATE");
            // A missing player type reads as 0, so such broadcasts always fall to the reset branch
            // below.
            final int type = intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);
            final AudioItem item = intent.getParcelableExtra("com.ralvedex.maha.extra.CURRENT_ITEM");
            // Both index and item must match, so a state change for another track of the same
            // playlist resets this screen instead of driving it.
            if (type == 2 &&
                    episode.playlist != null &&
                    item != null &&
                    episode.playlist.getCurrentIndex() == episode.trackIndex &&
                    item.isSameAs(episode.playlist.getCurrentItem())) {
                // This activity is playing the current track
                PlayerState newState = PlayerState.valueOf(state);
                // Set play/pause button
                episode.updatePlayPauseButtons(newState == PlayerState.Playing);
                // newState comes from valueOf just above, which throws when the state extra is
                // missing or is not a PlayerState name; a state other than the four handled here
                // updates only the buttons.
                if (newState == PlayerState.Playing) {
                    // Playing - set the seek bar and total time from the service and setup to update the
                    // current time position as the seek bar advances. Show animation.
                    episode.syncSeekBar();
                    // startLoadingIndicator does nothing until the episode has found
                    // currentTimeText, which happens once a time has been written through
                    // setCurrentTimeText.
                    episode.startLoadingIndicator();
                    // resolveStatus prefers the cache's own status for the file, e.g. STREAMING
                    // when the cache reports it, and uses PLAYING only when the cache reports NONE
                    // or is not bound.
                    episode.showStatus(episode.resolveStatus(episode.getCurrentFile(), CacheStatus.PLAYING));
                } else if (newState == PlayerState.Paused) {
                    // Paused - just show status
                    episode.stopLoadingIndicator();
                    episode.showStatus(CacheStatus.PAUSED);
                } else if (newState == PlayerState.Stopped) {
                    // Reset the seek bar
                    episode.resetSeekBar();
                    episode.stopLoadingIndicator();
                    episode.showStatus(episode.resolveStatus(episode.getCurrentFile(), CacheStatus.STOPPED));
                } else if (newState == PlayerState.Preparing) {
                    episode.startLoadingIndicator();
                    if (episode.playlist != null) {
                        final AudioItem item2 = episode.playlist.getItem(episode.trackIndex);
                        // Buffering is shown only for a remote item the cache does not hold, or
                        // when no cache is bound to ask.
                        if (item2 != null && item2.isRemote() && (episode.audioCache == null || !episode.audioCache.isCached(item2.getUri()))) {
                            episode.setStatusText(episode.getString(R.string.buffering));
                        }
                    }
                }
                // The go-to-track item is refreshed only when the new state is Playing.
                if (PlayerState.valueOf(state) == PlayerState.Playing) {
                    episode.updateGotoTrackItem();
                }
            } else {
                // Make sure the playback icon and time is reset
                episode.resetSeekBar();
                episode.updatePlayPauseButtons(false);
                episode.stopLoadingIndicator();
            }
        } else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) {
            final String uri = intent.getStringExtra("com.ralvedex.maha.extra.FILE");
            // isCurrentFile rejects null and empty names before comparing.
            if (episode.isCurrentFile(uri)) {
                // Show the current position...
                final int ms = intent.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);
                // getSeekBar finds and keeps the bar on first use, so the next line can read the
                // field directly; the millisecond position matches the bar's max, which showTrack
                // sets to the duration times 1000.
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(ms);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis((ms)));
                }
                // The position is handed to the cache under this uri on every position broadcast
                // for the shown file, even when the layout has no seek bar.
                if (episode.audioCache != null) {
                    // Update cache progress
                    episode.audioCache.setItemSize(uri, ms);
                }
            }
        } else if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to update
        } else if ("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(action)) {
            // A missing extra gives -1.
            final int index = intent.getIntExtra("com.ralvedex.maha.extra.TRACK_INDEX", -1);
            // Only a different index is applied; a broadcast for the track already shown changes
            // nothing.
            if (index != episode.trackIndex) {
                // Show the new track as this activity has changed
                episode.showTrack(index);
            }
        } else if ("com.ralvedex.maha.broadcast.ERROR".equals(action) && episode.audioService != null) {
            episode.showStatus(CacheStatus.ERROR);
        }
    }
}
