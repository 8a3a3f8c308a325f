/*
 * Receives the audio cache service's broadcasts and applies them to one episode screen. Each
 * branch matches on the intent action. LOADED checks a cache file name; every other branch acts
 * only when the item URL extra equals the episode's getCurrentUrl(), so events for other tracks
 * are dropped. The status text, download bar, menu items and stored cache status are changed
 * through the episode's package-level fields and methods. A finished download carrying the
 * autoplay extra also sends a PLAY intent to the audio service, and a deletion notice is cleared
 * later through the episode's handler.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast14397_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * The screen that every branch reads and writes. onStart in the episode registers this
     * receiver, and onStop unregisters it.
     */
    final Podcast14397_Episode episode;

    public Podcast14397_Episode$AudioCacheServiceReceiver(Podcast14397_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // LOADED names a file, not a URL. Only a load of this podcast's own cache file refreshes
        // the menu, because menu visibility is computed from isCached and getStatus on that cache.
        if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");

            if ((filename != null) && (filename.equals("Podcast14397_cache.dat"))) {
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
            String notificationItemUrl = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

            // Null or empty URLs are dropped before the comparison. Without this check, an empty
            // extra would equal the "" that getCurrentUrl gives when no track is shown.
            if ((notificationItemUrl != null) && (notificationItemUrl.length() > 0)) {
                if ((notificationItemUrl.equals(episode.getCurrentUrl()))) {
                    episode.updateMenuItems();
                }
            }
        } else if (("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action)) ||
                ("com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
            String itemUrl = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

            if ((itemUrl != null) && (itemUrl.length() > 0)) {
                if (itemUrl.equals(episode.getCurrentUrl())) {
                    // The bar is looked up on first use and kept on the episode. Unlike statusText
                    // and seekBar, onStop leaves this field set.
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }

                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }

                    episode.updateMenuItems();

                    // AUTOPLAY defaults to false, so a broadcast without the extra only marks the
                    // item DOWNLOADED.
                    boolean autoPlay = intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);

                    if (autoPlay) {
                        // An explicit PLAY intent for AudioService. The track index and player
                        // type 2 added below are the same pair that playTrack sends. Type 2 is
                        // also the value AudioServiceReceiver requires before it applies state
                        // changes.
                        Intent playIntent = new Intent("com.ralvedex.maha.audio.action.PLAY",
                                null,
                                episode.getApplicationContext(),
                                AudioService.class);

                        episode.showStatus(CacheStatus.PLAYING);

                        if ((episode.audioCache != null) && (episode.playlist != null)) {
                            // seekTo is -1 when the audio service isn't bound, or when it reports
                            // -1. In that case only the status is stored and the saved position is
                            // left as it was.
                            int seekTo = episode.audioService != null ? episode.audioService.getPosition() : -1;

                            if (seekTo != -1) {
                                // setItemSize stores the player's position for the URL together
                                // with the new status; the seek listener and playTrack use the
                                // same call for positions.
                                episode.audioCache.setItemStatus(
                                        itemUrl,
                                        seekTo,
                                        CacheStatus.PLAYING
                                );
                            } else {
                                episode.audioCache.setStatus(
                                        itemUrl,
                                        CacheStatus.PLAYING
                                );
                            }
                        }

                        playIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX",episode.currentTrack);
                        playIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE",2);

                        // sendToService starts the service, then binds to it if this screen isn't
                        // bound or binding yet; otherwise it resyncs the player UI.
                        episode.sendToService(playIntent);
                    } else {
                        episode.showStatus(CacheStatus.DOWNLOADED);

                        if ((episode.audioCache != null) && (episode.playlist != null)) {
                            int seekTo = episode.audioService != null ? episode.audioService.getPosition() : -1;

                            if (seekTo != -1) {
                                episode.audioCache.setItemStatus(
                                        itemUrl,
                                        seekTo,
                                        CacheStatus.DOWNLOADED
                                );
                            } else {
                                episode.audioCache.setStatus(
                                        itemUrl,
                                        CacheStatus.DOWNLOADED
                                );
                            }
                        }
                    }
                }
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action)) {
            String itemUrl = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

            if ((itemUrl!=null) && (itemUrl.length()>0)) {
                if (itemUrl.equals(episode.getCurrentUrl())) {
                    // The deleted notice is shown here and cleared 4500 ms later by
                    // ClearStatusRunnable, while the toast gives the longer message.
                    episode.setStatusText(context.getString(R.string.status_deleted));

                    if (episode.handler!=null) {
                        // The runnable holds this receiver and reaches the episode through it.
                        episode.handler.postDelayed(new ClearStatusRunnable(this),4500);
                    }

                    Toast.makeText(
                            episode,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
            String itemUrl = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

            if ((itemUrl!=null) && (itemUrl.length()>0)) {
                if (itemUrl.equals(episode.getCurrentUrl())) {
                    episode.showStatus(CacheStatus.CANCELLED);

                    episode.updateMenuItems();
                }
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) {
            String eventItemUrl = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

            if ((eventItemUrl != null) && (eventItemUrl.length() > 0)) {
                if (eventItemUrl.equals(episode.getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // A non-empty ERROR_MESSAGE extra is formatted into the error_message
                        // string; a missing or empty one falls back to the generic ERROR label.
                        episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        episode.showStatus(CacheStatus.ERROR);
                    }

                    episode.updateMenuItems();
                }
            }
        } else if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            // STATUS_CHANGE names the item in the FILE extra rather than in FROM_URI.
            String eventItemUrl = intent.getStringExtra("com.ralvedex.maha.extra.FILE");

            if ((eventItemUrl != null) && (eventItemUrl.length() > 0)) {
                if (eventItemUrl.equals(episode.getCurrentUrl())) {
                    String statusName = intent.getStringExtra("com.ralvedex.maha.extra.STATUS");

                    if (statusName != null) {
                        // valueOf throws IllegalArgumentException for a name that isn't a
                        // CacheStatus constant, and nothing here catches it, so the sender must
                        // use exact constant names.
                        CacheStatus status = CacheStatus.valueOf(statusName);

                        episode.showStatus(status);

                        episode.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Clears the "deleted" status text.
     */
    static class ClearStatusRunnable implements Runnable {
        private final Podcast14397_Episode$AudioCacheServiceReceiver receiver;

        ClearStatusRunnable(Podcast14397_Episode$AudioCacheServiceReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // Sets empty text unconditionally, so any status shown during the 4.5 s wait is wiped
            // as well.
            receiver.episode.setStatusText("");
        }
    }
}
