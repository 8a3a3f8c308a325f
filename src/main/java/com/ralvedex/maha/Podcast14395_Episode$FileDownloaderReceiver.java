/*
 * Shows the file downloader's progress, cancellation and errors for the track on screen. Every
 * branch requires the FROM_URI extra to be non-empty and equal to the episode's getCurrentUri, so
 * broadcasts about other files are ignored. PROGRESS writes a text and fills the shared download
 * bar, while CANCELLED and ERROR set a status and hide that bar. Every handled case ends by
 * refreshing the menu, whose download entries depend on the cache state.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast14395_Episode$FileDownloaderReceiver extends BroadcastReceiver {

    final Podcast14395_Episode episode;

    public Podcast14395_Episode$FileDownloaderReceiver(Podcast14395_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            boolean isCurrentTrack = (fromUri != null &&
                                      fromUri.length() > 0 &&
                                      fromUri.equals(episode.getCurrentUri()));
            if (isCurrentTrack) {
                // Both counts default to 0 when their extras are missing.
                long progress = intent.getLongExtra("com.ralvedex.maha.extra.PROGRESS_BYTES", 0);
                long fileSize = intent.getLongExtra("com.ralvedex.maha.extra.TOTAL_BYTES", 0);
                // A known total gives "x of y" text and fills the bar. An unknown total (0 or
                // less) shows only the byte count and leaves the bar as it was.
                if (fileSize > 0) {
                    episode.showStatus(TimeFormatter.formatProgress(context, progress, fileSize, context.getString(R.string.downloading_x_of_y_bytesize)));

                    // Both counts go through the same toProgressValue conversion, so the maximum
                    // and the progress share one scale in the int values a ProgressBar takes.
                    int progressValue = TimeFormatter.toProgressValue(progress);
                    int maxValue = TimeFormatter.toProgressValue(fileSize);

                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }

                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setMax(maxValue);
                        episode.downloadProgress.setProgress(progressValue);
                        // The bar hides once the progress reaches the maximum. For example, 500 of
                        // 1000 shows it and 1000 of 1000 hides it.
                        episode.downloadProgress.setVisibility((progressValue < maxValue) ?
                                                        View.VISIBLE : View.GONE);
                    }
                } else {
                    episode.showStatus(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                }
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            boolean isCurrentTrack = (fromUri != null &&
                                      fromUri.length() > 0 &&
                                      fromUri.equals(episode.getCurrentUri()));
            if (isCurrentTrack) {
                episode.updateStatusText(CacheStatus.CANCELLED);
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            boolean isCurrentTrack = (fromUri != null &&
                                      fromUri.length() > 0 &&
                                      fromUri.equals(episode.getCurrentUri()));
            if (isCurrentTrack) {
                // A non-empty message is shown through the error_message format string; otherwise
                // the generic ERROR label is shown.
                String errorMessage = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    episode.showStatus(context.getString(R.string.error_message, errorMessage));
                } else {
                    episode.updateStatusText(CacheStatus.ERROR);
                }

                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                }

                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                episode.updateMenuItems();
            }
        }
    }
}
