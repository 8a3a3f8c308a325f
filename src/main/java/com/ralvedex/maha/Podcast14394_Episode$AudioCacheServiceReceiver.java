/*
 * Turns the audio cache service's broadcasts into updates of the episode screen it holds. Most
 * branches first require that the broadcast's FROM_URI equals the episode's current URI, so events
 * about other files are dropped; LOADED instead checks the cache file name, and STATUS_CHANGE
 * reads its URI from the FILE extra. Most handled branches end in updateMenuItems, so the
 * download, cancel and delete entries follow the new cache state. When a download finishes or the
 * file is already cached, the AUTOPLAY extra decides between starting the audio service and only
 * marking the file downloaded. DELETED posts a StatusResetRunnable that replaces the "deleted"
 * text after 4.5 seconds.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast14394_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
  /**
   * Screen this receiver updates; StatusResetRunnable also reaches it through this field when its
   * delayed run fires.
   */
  final Podcast14394_Episode episode;

  public Podcast14394_Episode$AudioCacheServiceReceiver(Podcast14394_Episode episode) {
    super();
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action)) {
      String filename = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
      // Only a load of this podcast's own cache file refreshes the menu; loads of any other cache
      // file are ignored.
      if (filename != null && filename.equals("Podcast14394_cache.dat")) {
        episode.updateMenuItems();
      }
    } else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
      String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
      // The non-empty check keeps a missing or empty extra from matching getCurrentUri, which
      // returns an empty string when no item is shown.
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        episode.updateMenuItems();
      }
    } else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action) ||
            "com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
      String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        // The progress bar is looked up on first use and may be absent from the layout, so each
        // use is null-checked.
        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(ProgressBar.GONE);
        }

        episode.updateMenuItems();

        // AUTOPLAY defaults to false, so a broadcast without the extra takes the branch that only
        // marks the file downloaded.
        boolean autoPlay = intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
        if (autoPlay) {
          Intent audioIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);

          episode.showState(CacheStatus.PLAYING);
          if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
            // With the audio service bound and getPosition giving a value other than -1, that
            // value is passed to setItemStatus; otherwise, including while unbound, the status is
            // set on the URI through setStatus.
            int trackIndex = -1;
            if (episode.audioService != null) {
              trackIndex = episode.audioService.getPosition();
            }
            if (trackIndex != -1) {
              episode.audioCacheService.setItemStatus(fromUri, trackIndex, CacheStatus.PLAYING);
            } else {
              episode.audioCacheService.setStatus(fromUri, CacheStatus.PLAYING);
            }
          }

          // The track index comes from the episode's currentTrack rather than the broadcast;
          // player type 2 is the value the episode puts in all of its play intents.
          audioIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", episode.currentTrack);
          audioIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);

          // Always delivers the PLAY intent, and binds only if the audio service is neither bound
          // nor being bound; otherwise the playback UI is refreshed right away.
          episode.startAndBindService(audioIntent);
        } else {
          episode.showState(CacheStatus.DOWNLOADED);
          if (fromUri != null && episode.audioCacheService != null && episode.playlist != null) {
            int trackIndex = -1;
            if (episode.audioService != null) {
              trackIndex = episode.audioService.getPosition();
            }
            if (trackIndex != -1) {
              episode.audioCacheService.setItemStatus(fromUri, trackIndex, CacheStatus.DOWNLOADED);
            } else {
              episode.audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
            }
          }
        }
      }
    } else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action)) {
      String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        episode.setStatusText(context.getString(R.string.status_deleted));

        if (episode.handler != null) {
          // The reset runs 4500 ms later on the activity's handler, so the "deleted" text stays
          // visible that long before the cache state replaces it.
          episode.handler.postDelayed(new StatusResetRunnable(this), 4500L);
        }

        Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
      }
    } else if ("com.ralvedex.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
      String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode .getCurrentUri())) {
        episode.showState(CacheStatus.CANCELLED);
        episode.updateMenuItems();
      }
    } else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) {
      String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode .getCurrentUri())) {
        String errorMessage = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
        // A non-empty message is shown through the error_message string; an absent or empty one
        // falls back to the generic ERROR label.
        if (errorMessage != null && errorMessage.length() > 0) {
          episode.setStatusText(context.getString(R.string.error_message, errorMessage));
        } else {
          episode.showState(CacheStatus.ERROR);
        }

        episode.updateMenuItems();
      }
    } else if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
      String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FILE");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode .getCurrentUri())) {
        String status = intent.getStringExtra("com.ralvedex.maha.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException when the STATUS extra is not the name of a
          // CacheStatus constant, and nothing here catches it.
          CacheStatus cacheStatus = CacheStatus.valueOf(status);
          episode.showState(cacheStatus);

          episode.updateMenuItems();
        }
      }
    }
  }

  /**
   * Takes the "deleted" text away again: the status shows the file's cache state.
   */
  static class StatusResetRunnable implements Runnable {
    private final Podcast14394_Episode$AudioCacheServiceReceiver receiver;

    StatusResetRunnable(Podcast14394_Episode$AudioCacheServiceReceiver receiver) {
      this.receiver = receiver;
    }

    @Override
    public void run() {
      // The URI is read when the runnable fires, so if the shown track changed during the delay,
      // the newer track's state is shown; updateStatusFor does nothing if the cache service is no
      // longer bound.
      receiver.episode.updateStatusFor(receiver.episode.getCurrentUri());
    }
  }
}
