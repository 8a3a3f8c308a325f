/*
 * Shows the file downloader's progress, cancellation and errors for the episode on screen of a
 * Podcast14398_Episode, which registers this receiver in onStart and removes it in onStop. A
 * handled broadcast is ignored unless its FROM_URI extra equals the episode's current file.
 * Progress writes the byte counts to the status text and moves the episode's downloadProgress bar,
 * while cancel and error hide that bar. Each handled case ends by refreshing the download menu
 * items through updateMenuItems.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Broadcast receiver
 */
public class Podcast14398_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The activity whose status text, progress bar and menu items are updated.
     */
    final Podcast14398_Episode episode;

    public Podcast14398_Episode$FileDownloaderReceiver(Podcast14398_Episode episode) {
        super();
        this.episode = episode;
    }


    /**
     * Any broadcast from the service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFile())) {
                // Both byte counts default to 0 when the extras are missing; a total of 0 or less
                // is treated as an unknown size.
                long progress = intent.getLongExtra("com.ralvedex.maha.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.ralvedex.maha.extra.TOTAL_BYTES", 0);
                // With a known total the text reads as x of y bytes and the bar follows; without
                // one only the bytes received so far are shown and the bar is left untouched.
                if (total > 0) {
                    episode.setStatusText(
                            TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // Update the progress bar as necessary...
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        // Both counts go through the same toProgressValue call, so the bar's value
                        // and max stay on one scale.
                        int value = TimeFormatter.toProgressValue(progress);
                        int max = TimeFormatter.toProgressValue(total);
                        episode.downloadProgress.setMax(max);
                        episode.downloadProgress.setProgress(value);
                        // The bar is visible only while value is below max; once they are equal,
                        // e.g. 500 of 500, it hides itself.
                        episode.downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
                    }
                } else {
                    episode.setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));
                }
                // Runs on every progress event for the current file, so the menu visibility
                // follows the cache's status as the download moves on.
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFile())) {
                // Show cancelled status
                episode.showStatus(CacheStatus.CANCELLED);
                // The bar is hidden on cancel, looked up first if no earlier event has found it.
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                // Update the options items as necessary
                episode.updateMenuItems();
            }
        } else if ("com.ralvedex.maha.FileDownloader.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(episode.getCurrentFile())) {
                // A non-empty error message is formatted into error_message; otherwise the label
                // of CacheStatus.ERROR is shown, and the bar is hidden in both cases.
                String message = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    episode.setStatusText(context.getString(R.string.error_message, message));
                } else {
                    episode.showStatus(CacheStatus.ERROR);
                }
                if (episode.downloadProgress == null) {
                    episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
                }
                if (episode.downloadProgress != null) {
                    episode.downloadProgress.setVisibility(View.GONE);
                }
                // Update the options items as necessary
                episode.updateMenuItems();
            }
        }
    }
}
