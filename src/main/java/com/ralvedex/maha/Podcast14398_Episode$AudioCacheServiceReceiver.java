/*
 * Reacts to broadcasts from the audio cache service on behalf of one Podcast14398_Episode
 * activity. The activity passes itself in, registers this receiver in onStart for the cache
 * actions and unregisters it in onStop. Each action is matched by its string. LOADED is filtered
 * by cache file name; every other action is handled only when the file named in its extra equals
 * the episode's current file, so events for other episodes are ignored. Handling updates the
 * episode's status text, download bar and menu items, and a finished download with autoplay starts
 * playback through the episode's startAudioService, while a nested runnable clears the deleted
 * notice after a delay.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Broadcast receiver
 */
public class Podcast14398_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views, fields and services this receiver reads and updates; set once by
     * the constructor and also reached by ClearStatusRunnable through this receiver.
     */
    final Podcast14398_Episode episode;

    public Podcast14398_Episode$AudioCacheServiceReceiver(Podcast14398_Episode episode) {
        super();
        this.episode = episode;
    }

    /**
     * Any broadcast from the service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every comparison puts the constant first, so a broadcast without an action matches no
        // branch instead of throwing.
        final String action = intent.getAction();
        if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action)) {
            // Update the options items as necessary
            final String filename = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
            // LOADED carries a cache file name rather than a uri, and only the podcast's own cache
            // file counts: the same name the activity passes to switchCache and saveCache.
            if (filename != null && filename.equals("Podcast14398_cache.dat")) {
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            final String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            // An empty uri is rejected first because getCurrentFile returns an empty string when
            // no track is shown, and without the length check an empty extra would match that
            // empty string.
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFile())) {
                // Update the options items as necessary
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            final String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFile())) {
                // The progress bar is looked up lazily and kept in the episode's field, which the
                // downloader receiver fills the same way; a layout without the view leaves it null
                // and hiding is skipped.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                // Update the options items as necessary
                episode.updateMenuItems();
                // AUTOPLAY defaults to false, so a broadcast without it only marks the file
                // downloaded; ALREADY_IN_CACHE takes this same path and can also start playback.
                boolean autoPlay = intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                if (autoPlay) {
                    // Play the downloaded item...
                    Intent playIntent = new Intent(
                            "com.ralvedex.maha.audio.action.PLAY",
                            null,
                            episode.getApplicationContext(),
                            AudioService.class);
                    // The status is shown as playing here without waiting for the audio service to
                    // report its state.
                    episode.showStatus(CacheStatus.PLAYING);
                    if (uri != null && episode.audioCache != null && episode.playlist != null) {
                        // With an audio service bound, its current position is passed with the
                        // status to setItemStatus; with no service the position is -1 and only
                        // setStatus is used, so the cache still gets the status.
                        int position = (episode.audioService  != null) ? episode.audioService.getPosition() : -1;
                        if (position != -1) {
                            episode.audioCache.setItemStatus(uri, position, CacheStatus.PLAYING);
                        } else {
                            episode.audioCache.setStatus(uri, CacheStatus.PLAYING);
                        }
                    }
                    // The play request names the episode's trackIndex and player type 2, the same
                    // type the audio service receiver requires before it lets a state change drive
                    // this screen.
                    playIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", episode.trackIndex);
                    playIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                    episode.startAudioService(playIntent);
                } else {
                    // Without autoplay the screen and the cache are only marked DOWNLOADED, using
                    // the same position rule as the playing branch above.
                    episode.showStatus(CacheStatus.DOWNLOADED);
                    if (uri != null && episode.audioCache != null && episode.playlist != null) {
                        int position = (episode.audioService  != null) ? episode.audioService.getPosition() : -1;
                        if (position != -1) {
                            episode.audioCache.setItemStatus(uri, position, CacheStatus.DOWNLOADED);
                        } else {
                            episode.audioCache.setStatus(uri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action)) {
            final String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFile())) {
                // The deleted notice goes to the status line and is also shown as a long toast, so
                // it is seen even after the status line is cleared.
                episode.setStatusText(context.getString(R.string.status_deleted));
                // The clear runs 4500 ms later through the episode's handler and blanks the status
                // line whatever it shows at that moment, including a newer status.
                if (episode.handler != null) {
                    // Clear the status after a delay
                    episode.handler.postDelayed(new ClearStatusRunnable(this), 4500);
                }
                Toast.makeText(episode,
                        context.getString(R.string.downloaded_file_deleted),
                        Toast.LENGTH_LONG).show();
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFile())) {
                episode.showStatus(CacheStatus.CANCELLED);
                // Update the options items as necessary
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFile())) {
                // A non-empty error message is formatted into the error_message string; an empty
                // or missing one falls back to the label of CacheStatus.ERROR.
                String message = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    episode.setStatusText(context.getString(R.string.error_message, message));
                } else {
                    episode.showStatus(CacheStatus.ERROR);
                }
                // Update the options items as necessary
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // STATUS_CHANGE names its file in the FILE extra rather than FROM_URI, the same key
            // the audio service receiver reads for position changes.
            final String uri = intent.getStringExtra("com.ralvedex.maha.extra.FILE");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFile())) {
                final String status = intent.getStringExtra("com.ralvedex.maha.extra.STATUS");
                if (status != null) {
                    // The status extra must be the exact name of a CacheStatus constant;
                    // Enum.valueOf throws IllegalArgumentException for any other text and nothing
                    // here catches it.
                    CacheStatus itemStatus = CacheStatus.valueOf(status);
                    episode.showStatus(itemStatus);
                    // Update the options items as necessary
                    episode.updateMenuItems();
                }
            }
        }
    }

    /**
     * Takes the "deleted" text away again.
     */
    static class ClearStatusRunnable implements Runnable {
        /**
         * The receiver is held only to reach its episode when the delayed clear runs.
         */
        private final Podcast14398_Episode$AudioCacheServiceReceiver receiver;

        ClearStatusRunnable(Podcast14398_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // An empty string leaves the status line blank.
            receiver.episode.setStatusText("");
        }
    }
}
