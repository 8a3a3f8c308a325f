/*
 * Receives the audio player's broadcasts and mirrors them on one episode screen. STATE_CHANGED is
 * applied only when it comes from player type 2, carries an item equal to the playlist's current
 * item, and the playlist's current index is the shown track; otherwise the bar, time and buttons
 * are reset to a stopped look. POSITION_CHANGED moves the seek bar and stores the position in the
 * cache. TRACK_CHANGED switches the shown track, and ERROR shows the error status while the
 * service is bound.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14397_Episode$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen this receiver updates. It is registered in the episode's onStart and unregistered
     * in onStop.
     */
    final Podcast14397_Episode episode;

    public Podcast14397_Episode$AudioServiceReceiver(Podcast14397_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) {
            String newState = intent.getStringExtra("com.ralvedex.maha.extra.STATE");
            int playerType = intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);
            AudioItem currentItem = intent.getParcelableExtra("com.ralvedex.maha.extra.CURRENT_ITEM");

            // The index check keeps a screen showing another track of the same playlist from
            // taking over the controls. For example, if the service plays track 3 while track 5 is
            // shown, the else branch resets the bar and shows the play button.
            if ((playerType == 2) &&
                    (episode.playlist != null) &&
                    (currentItem != null) &&
                    (episode.playlist.getCurrentIndex() == episode.currentTrack) &&
                    (currentItem.isSameAs(episode.playlist.getCurrentItem()))) {
                // valueOf throws on a null or unknown state name, so the STATE extra must hold an
                // exact PlayerState constant name whenever this gate passes.
                PlayerState audioState = PlayerState.valueOf(newState);

                episode.setPlayPauseVisible(audioState == PlayerState.Playing);

                if (audioState == PlayerState.Playing) {
                    episode.syncPlayerUi();
                    episode.startTicker();
                    // statusOr keeps a stored cache status such as DOWNLOADED. PLAYING is shown
                    // only when the cache has NONE or isn't bound.
                    episode.showStatus(episode.statusOr(episode.getCurrentUrl(), CacheStatus.PLAYING));
                } else if (audioState == PlayerState.Paused) {
                    episode.stopTicker();
                    episode.showStatus(CacheStatus.PAUSED);
                } else if (audioState == PlayerState.Stopped) {
                    episode.resetProgress();
                    episode.startTicker();
                    episode.showStatus(episode.statusOr(episode.getCurrentUrl(), CacheStatus.STOPPED));
                } else if (audioState==PlayerState.Preparing) {
                    episode.startTicker();

                    if (episode.playlist!=null) {
                        AudioItem currentItem2 =
                                episode.playlist.getItem(episode.currentTrack);

                        if (currentItem2!=null) {
                            if (currentItem2.isRemote()) {
                                // Buffering is shown only for remote items the cache doesn't hold,
                                // or when no cache service is bound to ask.
                                if ((episode.audioCache==null) ||
                                        (!episode.audioCache.isCached(currentItem2.getUri()))) {
                                    episode.setStatusText(episode.getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                PlayerState newAudioState = PlayerState.valueOf(newState);

                if (newAudioState == PlayerState.Playing) {
                    episode.updateGotoItem();
                }
            } else {
                episode.resetProgress();
                episode.setPlayPauseVisible(false);
                episode.startTicker();
            }
        } else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) {
            String file = intent.getStringExtra("com.ralvedex.maha.extra.FILE");

            // isCurrentFile rejects null and empty names, so a broadcast without a FILE extra is
            // ignored.
            if (episode.isCurrentFile(file)) {
                int seekPosition = intent.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);

                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(seekPosition);
                    episode.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }

                if (episode.audioCache != null) {
                    // Stores the position against the file, as playTrack and the seek listener do,
                    // so it is kept after leaving the screen.
                    episode.audioCache.setItemSize(file, seekPosition);
                }
            }
        } else if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // ignored
        } else if ("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(action)) {
            int newTrackIndex = intent.getIntExtra("com.ralvedex.maha.extra.TRACK_INDEX", -1);

            // A broadcast without TRACK_INDEX gives -1. showTrack then returns without change,
            // because no playlist item is found at that index.
            if (newTrackIndex != episode.currentTrack) {
                episode.showTrack(newTrackIndex);
            }
        } else if ("com.ralvedex.maha.broadcast.ERROR".equals(action)) {
            // Errors are shown only while the service is bound; after onStop clears audioService,
            // an error broadcast is ignored.
            if (episode.audioService != null) {
                episode.showStatus(CacheStatus.ERROR);
            }
        }
    }
}
