/*
 * Turns audio-service broadcasts into seek bar, time, control-button and status updates on the
 * episode screen. STATE_CHANGED is applied in full only when it comes from player type 2, the
 * playlist's current index is the shown track and the item in the broadcast is that same item; any
 * other parsable state resets the progress and shows the play button. POSITION_CHANGED moves the
 * seek bar for the shown track and also passes the position to the cache service. TRACK_CHANGED
 * switches the shown track, and ERROR sets the error status while the audio service is bound.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14395_Episode$AudioServiceReceiver extends BroadcastReceiver {

    final Podcast14395_Episode episode;

    public Podcast14395_Episode$AudioServiceReceiver(Podcast14395_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) {
            String value = intent.getStringExtra("com.ralvedex.maha.extra.STATE");
            // A missing type reads as 0, which fails the type test below and falls into the reset
            // branch.
            int playerType = intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);
            AudioItem extra = intent.getParcelableExtra("com.ralvedex.maha.extra.CURRENT_ITEM");
            PlayerState state = parseState(value);
            // A missing or unknown state ends handling before the reset branch, so such a
            // broadcast changes nothing on screen.
            if (state == null) {
                return;
            }

            // React only when the state is about the track shown here.
            if (playerType == 2 &&
                episode.playlist != null &&
                extra != null && episode.playlist.getCurrentIndex() == episode.currentTrack &&
                extra.isSameAs(episode.playlist.getCurrentItem())) {
                // The pause button appears only for Playing; every other state shows the play
                // button.
                episode.updateControlButtons(state == PlayerState.Playing);
                if (state == PlayerState.Playing) {
                    episode.syncPlaybackUi();

                    episode.showProgressIndicator();

                    // While playing, a status already held in the cache service, such as
                    // DOWNLOADED, is kept. PLAYING is shown only when the cache reports NONE or is
                    // unbound.
                    episode.updateStatusText(episode.statusOrDefault(episode.getCurrentUri(),
                                                              CacheStatus.PLAYING));
                } else if (state == PlayerState.Paused) {
                    episode.hideProgressIndicator();

                    episode.updateStatusText(CacheStatus.PAUSED);
                } else if (state == PlayerState.Stopped) {
                    episode.resetProgress();

                    episode.showProgressIndicator();

                    episode.updateStatusText(episode.statusOrDefault(episode.getCurrentUri(),
                                                              CacheStatus.STOPPED));
                } else if (state == PlayerState.Preparing) {
                    episode.showProgressIndicator();

                    if (episode.playlist != null) {
                        AudioItem current = episode.playlist.getItem(episode.currentTrack);
                        if (current != null) {
                            // The buffering text appears only for a remote item that is not
                            // cached, or when the cache service is unbound and so cannot tell.
                            if (current.isRemote() &&
                                (episode.audioCache == null ||
                                 !episode.audioCache.isCached(current.getUri()))) {
                                episode.showStatus(episode.getString(R.string.buffering));
                            }
                        }
                    }
                }

                if (state == PlayerState.Playing) {
                    episode.updateGotoMenuItem();
                }
            } else {
                // The state concerns another track or player, so this screen shows zero progress
                // and the play button.
                episode.resetProgress();
                episode.updateControlButtons(false);
                episode.showProgressIndicator();
            }
        } else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) {
            String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FILE");
            boolean isCurrentTrack = episode.isCurrentTrack(fromUri);
            if (isCurrentTrack) {
                // The position defaults to 0 when the extra is missing, which moves the bar back
                // to the start.
                int position = intent.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);
                if (episode.getSeekBar() != null) {
                    episode.seekBar.setProgress(position);
                    episode.setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
                if (episode.audioCache != null) {
                    // The same position goes to the cache service under the file's URI, even when
                    // the seek bar is absent.
                    episode.audioCache.setItemSize(fromUri, position);
                }
            }
        } else if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Now-playing text is not shown on this screen.
        } else if ("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(action)) {
            // A missing index reads as -1. Only an index that differs from the shown track
            // rebuilds the screen; the same index is ignored.
            int trackIndex = intent.getIntExtra("com.ralvedex.maha.extra.TRACK_INDEX",
                                                -1);
            // Show the new track.
            if (trackIndex != episode.currentTrack) {
                episode.showTrack(trackIndex);
            }
        } else if ("com.ralvedex.maha.broadcast.ERROR".equals(action)) {
            if (episode.audioService != null) {
                episode.updateStatusText(CacheStatus.ERROR);
            }
        }
    }

    /**
     * Maps the STATE extra to a PlayerState by exact constant name. It returns null for a missing
     * or unknown name instead of throwing, and the caller then stops.
     */
    private static PlayerState parseState(String value) {
        if (value == null) {
            return null;
        }
        try {
            return PlayerState.valueOf(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
