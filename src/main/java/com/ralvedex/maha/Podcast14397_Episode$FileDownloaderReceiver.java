/*
 * Receives the file downloader's broadcasts for the episode currently shown. Progress updates the
 * status text and the download bar, while cancellation and errors hide the bar. Each handled event
 * ends by refreshing the menu items. As in the cache receiver, an event counts only when its
 * FROM_URI extra is non-empty and equals getCurrentUrl(), so downloads of other tracks leave the
 * screen unchanged.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast14397_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The screen this receiver updates. It is registered in the episode's onStart and unregistered
     * in onStop.
     */
    final Podcast14397_Episode episode;

    public Podcast14397_Episode$FileDownloaderReceiver(Podcast14397_Episode episode) {
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String notificationItemUrl = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

            // The empty check matters because getCurrentUrl gives "" when no track is shown, and
            // an empty extra would otherwise match it.
            if ((notificationItemUrl != null) && (notificationItemUrl.length() > 0)) {
                if ((notificationItemUrl.equals(episode.getCurrentUrl()))) {
                    // Both counts default to 0 when the extras are missing.
                    long progressBytes = intent.getLongExtra("com.ralvedex.maha.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ralvedex.maha.extra.TOTAL_BYTES", 0);

                    // A total of 0 or less means the size is unknown. Then only the bytes received
                    // so far are shown with the downloading_x_bytesize text, and the bar is left
                    // as it was.
                    if (totalBytes > 0) {
                        episode.setStatusText(
                                TimeFormatter.formatProgress(
                                        context,
                                        progressBytes,
                                        totalBytes,
                                        context.getString(R.string.downloading_x_of_y_bytesize)
                                )
                        );

                        // ProgressBar takes int values while the byte counts are long, so both go
                        // through the same conversion; max and progress then stay in the same
                        // units.
                        int currentProgress = TimeFormatter.toProgressValue(progressBytes);
                        int totalSize = TimeFormatter.toProgressValue(totalBytes);

                        if (episode.downloadProgress == null) {
                            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                        }

                        if (episode.downloadProgress != null) {
                            episode.downloadProgress.setMax(totalSize);
                            episode.downloadProgress.setProgress(currentProgress);
                            // The bar hides itself once progress reaches the total. For example,
                            // 5,000,000 of 5,000,000 bytes converts to equal values and gives
                            // GONE.
                            episode.downloadProgress.setVisibility(
                                    currentProgress < totalSize ?
                                            View.VISIBLE : View.GONE
                            );
                        }
                    } else {
                        episode.setStatusText(
                                TimeFormatter.formatBytes(
                                        context,
                                        progressBytes,
                                        context.getString(R.string.downloading_x_bytesize)
                                )
                        );
                    }

                    // The menu is refreshed after every progress event, so the cancel and download
                    // items follow the cache status as the download runs.
                    episode.updateMenuItems();
                }
            }
        } else if ("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String itemUrl = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

            if ((itemUrl != null) && (itemUrl.length() > 0)) {
                if (itemUrl.equals(episode.getCurrentUrl())) {
                    // Shows the CANCELLED label and hides the download bar.
                    episode.showStatus(CacheStatus.CANCELLED);

                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }

                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }

                    episode.updateMenuItems();
                }
            }
        } else if ("com.ralvedex.maha.FileDownloader.broadcast.ERROR".equals(action)) {
            String eventItemUrl = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

            if ((eventItemUrl != null) && (eventItemUrl.length() > 0)) {
                if (eventItemUrl.equals(episode.getCurrentUrl())) {
                    String errorMessage = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        // A non-empty ERROR_MESSAGE extra is formatted into error_message;
                        // otherwise the generic ERROR label is shown.
                        episode.setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        episode.showStatus(CacheStatus.ERROR);
                    }

                    // The bar is looked up on first use, the same as in the progress branch, so
                    // the error path works even if no progress ever arrived.
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }

                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }

                    episode.updateMenuItems();
                }
            }
        }
    }
}
