/*
 * Turns the audio service's broadcasts into updates of the episode screen. STATE_CHANGED updates
 * the play/pause buttons, progress timer and status text only when the broadcast is for player
 * type 2 and carries the playlist's current item while that item is the episode's shown track; any
 * other state change resets the seek bar and shows the play button. POSITION_CHANGED moves the
 * seek bar and time for the shown track and hands the position to the cache service. TRACK_CHANGED
 * redraws the screen for a new track index, and ERROR shows the error state while the service is
 * bound.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14394_Episode$AudioServiceReceiver extends BroadcastReceiver {
  final Podcast14394_Episode episode;

  public Podcast14394_Episode$AudioServiceReceiver(Podcast14394_Episode episode) {
    super();
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action)) {
      String state = intent.getStringExtra("com.ralvedex.maha.extra.STATE");

      // Type 2 is the value the episode sets in its own play intents; broadcasts without the extra
      // default to 0 and go to the reset branch.
      int playerType = intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);

      // Only react to state changes of this podcast's current item
      AudioItem item = intent.getParcelableExtra("com.ralvedex.maha.extra.CURRENT_ITEM");
      if (playerType == 2 &&
              episode.playlist != null && item != null &&
              episode.playlist.getCurrentIndex() == episode.currentTrack &&
              item.isSameAs(episode.playlist.getCurrentItem())) {
        // valueOf throws on a null or unknown name, so the STATE extra must hold a PlayerState
        // constant name whenever this branch is reached.
        PlayerState playerState = PlayerState.valueOf(state);

        boolean isPlaying = (playerState == PlayerState.Playing);
        episode.updatePlayPauseButtons(isPlaying);

        if (playerState == PlayerState.Playing) {
          episode.updatePlaybackUi();
          episode.showProgressTimer();
          // While playing, a stored cache state such as DOWNLOADED is shown; PLAYING appears only
          // when the cache reports NONE or is unbound.
          episode.showState(episode.stateOrDefault(episode.getCurrentUri(), CacheStatus.PLAYING));
        } else if (playerState == PlayerState.Paused) {
          episode.pauseProgressTimer();
          episode.showState(CacheStatus.PAUSED);
        } else if (playerState == PlayerState.Stopped) {
          episode.resetSeekBar();
          episode.showProgressTimer();
          episode.showState(episode.stateOrDefault(episode.getCurrentUri(), CacheStatus.STOPPED));
        } else if (playerState == PlayerState.Preparing) {
          episode.showProgressTimer();

          if (episode.playlist != null) {
            AudioItem currentItem = episode.playlist.getItem(episode.currentTrack);
            // Buffering text appears only for a remote item that is not in the cache, or when no
            // cache service is bound to tell.
            if (currentItem != null && currentItem.isRemote() &&
                    (episode.audioCacheService == null || !episode.audioCacheService.isCached(currentItem.getUri()))) {
              episode.setStatusText(episode.getString(R.string.buffering));
            }
          }
        }

        // Parses the same extra again, so this matches the earlier playerState test for Playing.
        if (PlayerState.valueOf(state) == PlayerState.Playing) {
          episode.updateGotoMenuItem();
        }
      } else {
        episode.resetSeekBar();
        episode.updatePlayPauseButtons(false);
        episode.showProgressTimer();
      }
    } else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action)) {
      String file = intent.getStringExtra("com.ralvedex.maha.extra.FILE");
      // isCurrentTrack rejects null or empty names, so a broadcast without FILE is ignored.
      if (episode.isCurrentTrack(file)) {
        int seekPosition = intent.getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);

        if (episode.getSeekBar() != null) {
          // The field can be used directly because getSeekBar has just filled it when it returned
          // non-null.
          episode.seekBar.setProgress(seekPosition);
          episode.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
        }

        if (episode.audioCacheService != null) {
          // Passes the same millisecond position to setItemSize that the episode passes when it
          // starts playback, rewinds or the user seeks.
          episode.audioCacheService.setItemSize(file, seekPosition);
        }
      }
    } else if ("com.ralvedex.maha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      // Now-playing text changes are ignored here
    } else if ("com.ralvedex.maha.broadcast.TRACK_CHANGED".equals(action)) {
      int trackIndex = intent.getIntExtra("com.ralvedex.maha.extra.TRACK_INDEX", -1);
      // A broadcast for the track already shown is ignored; only a different index redraws the
      // screen through playTrack.
      if (trackIndex != episode.currentTrack) {
        episode.playTrack(trackIndex);
      }
    } else if ("com.ralvedex.maha.broadcast.ERROR".equals(action)) {
      if (episode.audioService != null) {
        // The error state is shown only while the audio service is bound; unbound, the broadcast
        // is dropped.
        episode.showState(CacheStatus.ERROR);
      }
    }
  }
}
