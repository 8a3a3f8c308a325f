/*
 * Turns cache-service broadcasts into status text, download-bar and menu updates on the episode
 * activity it was built with. Most branches read a URI extra and act only when it is non-empty and
 * equals the episode's getCurrentUri, so broadcasts about other tracks are ignored; LOADED instead
 * matches this podcast's cache file name. DOWNLOADED and ALREADY_IN_CACHE hide the download bar,
 * store a new status in the cache service and, when autoplay is requested, start playback through
 * the episode's startAudioService. DELETED shows a temporary text that a delayed runnable later
 * replaces with the file's cached status.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Reacts only to cache broadcasts about the track shown here. The filter registered in onStart
 * lists LOADED, DOWNLOADING, DOWNLOADED, STATUS_CHANGE, ALREADY_IN_CACHE, DELETED, CANCELLED and
 * ERROR, so an action must be added there before its branch here receives it.
 */
public class Podcast14395_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Activity whose views, fields and helpers every branch reads and writes. A receiver
     * registered with registerReceiver and no handler runs onReceive on the main thread, so these
     * view changes need no extra synchronisation.
     */
    final Podcast14395_Episode episode;

    public Podcast14395_Episode$AudioCacheServiceReceiver(Podcast14395_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch calls equals on its constant, so an intent with a null action matches no
        // branch and is dropped.
        String action = intent.getAction();

        if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action)) {
            // The cache file of this podcast was loaded; refresh the menu.
            String filename = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
            // The name is the same file that onStop saves and the cache connection switches to, so
            // loads of any other cache file leave this menu alone.
            if (filename != null && filename.equals("Podcast14395_cache.dat")) {
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            // getCurrentUri falls back to an empty string when there is no playlist or item, so
            // the length test keeps an empty extra from matching that fallback.
            boolean isCurrentTrack = (fromUri != null &&
                                      fromUri.length() > 0 &&
                                      fromUri.equals(episode.getCurrentUri()));
            if (isCurrentTrack) {
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                   "com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            boolean isCurrentTrack = (fromUri != null &&
                                      fromUri.length() > 0 &&
                                      fromUri.equals(episode.getCurrentUri()));
            if (isCurrentTrack) {
                // The bar is looked up lazily and kept on the activity, where
                // FileDownloaderReceiver uses it too; a layout without R.id.download_progress
                // leaves it null and the hide step is skipped.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();

                // AUTOPLAY defaults to false, so a broadcast without the extra only records the
                // file as downloaded.
                boolean autoPlay = intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
                if (autoPlay) {
                    // The intent is built first but sent last, after the status has been written
                    // to the cache. startAudioService both starts the service and binds it when no
                    // bind is done or pending.
                    Intent playIntent = new Intent("com.ralvedex.maha.audio.action.PLAY",
                                                   null,
                                                   episode.getApplicationContext(),
                                                   AudioService.class);
                    episode.updateStatusText(CacheStatus.PLAYING);
                    // The playlist test guards only the cache write; the status text above is set
                    // in either case.
                    if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
                        // The player position is read only from a bound service, and -1 stands for
                        // no service. Example: position 42000 gives setItemStatus(uri, 42000,
                        // PLAYING), while an unbound service takes the plain setStatus path.
                        int seekTo = episode.audioService != null ? episode.audioService.getPosition() : -1;
                        if (seekTo != -1) {
                            episode.audioCache.setItemStatus(fromUri,
                                                          seekTo,
                                                          CacheStatus.PLAYING);
                        } else {
                            episode.audioCache.setStatus(fromUri, CacheStatus.PLAYING);
                        }
                    }
                    // The request carries the index of the track on screen and player type 2, the
                    // type AudioServiceReceiver requires before it applies a state broadcast to
                    // this screen.
                    playIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", episode.currentTrack);
                    playIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);

                    episode.startAudioService(playIntent);
                } else {
                    // Without autoplay the same status write happens, with DOWNLOADED in place of
                    // PLAYING.
                    episode.updateStatusText(CacheStatus.DOWNLOADED);
                    if (fromUri != null && episode.audioCache != null && episode.playlist != null) {
                        int seekTo = episode.audioService != null ? episode.audioService.getPosition() : -1;
                        if (seekTo != -1) {
                            episode.audioCache.setItemStatus(fromUri,
                                                          seekTo,
                                                          CacheStatus.DOWNLOADED);
                        } else {
                            episode.audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action)) {
            String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            boolean isCurrentTrack = (fromUri != null &&
                                      fromUri.length() > 0 &&
                                      fromUri.equals(episode.getCurrentUri()));
            if (isCurrentTrack) {
                // The deleted text stays for 4500 ms. Then DeletedStatusRunnable replaces it with
                // whatever status the cache reports and refreshes the menu, so the menu shows the
                // file's new cache state.
                episode.showStatus(context.getString(R.string.status_deleted));
                if (episode.handler != null) {
                    episode.handler.postDelayed(
                                          new DeletedStatusRunnable(this), 4500);
                }
                Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            boolean isCurrentTrack = (fromUri != null &&
                                      fromUri.length() > 0 &&
                                      fromUri.equals(episode.getCurrentUri()));
            if (isCurrentTrack) {
                episode.updateStatusText(CacheStatus.CANCELLED);
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            boolean isCurrentTrack = (fromUri != null &&
                                      fromUri.length() > 0 &&
                                      fromUri.equals(episode.getCurrentUri()));
            if (isCurrentTrack) {
                // A non-empty message is shown inside the error_message format string; a missing
                // or empty one falls back to the generic ERROR label.
                String errorMessage = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    episode.showStatus(context.getString(R.string.error_message, errorMessage));
                } else {
                    episode.updateStatusText(CacheStatus.ERROR);
                }

                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // STATUS_CHANGE names its file in the FILE extra rather than FROM_URI.
            String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FILE");
            boolean isCurrentTrack = (fromUri != null &&
                                      fromUri.length() > 0 &&
                                      fromUri.equals(episode.getCurrentUri()));
            if (isCurrentTrack) {
                String value = intent.getStringExtra("com.ralvedex.maha.extra.STATUS");
                if (value != null) {
                    CacheStatus status;
                    try {
                        // valueOf needs the exact enum constant name. An unknown name ends
                        // handling with no change to the screen; a null name is filtered out above
                        // because valueOf would throw on it.
                        status = CacheStatus.valueOf(value);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    episode.updateStatusText(status);
                    episode.updateMenuItems();
                }
            }
        }
    }

    /**
     * Takes the "Deleted" text away again: the status and menu show the file's cache state.
     */
    static class DeletedStatusRunnable implements Runnable {
        /**
         * Holds the receiver and reaches the activity through it when run.
         */
        private final Podcast14395_Episode$AudioCacheServiceReceiver receiver;

        DeletedStatusRunnable(Podcast14395_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // The current track is read when the runnable runs, not when it was posted, so if the
            // user moved to another track during the delay, that track's status is the one shown.
            receiver.episode.updateStatusFor(receiver.episode.getCurrentUri());
            receiver.episode.updateMenuItems();
        }
    }
}
