/*
 * Shows the file downloader's progress and outcome on the episode screen, for broadcasts whose
 * FROM_URI is the episode's current URI only. PROGRESS writes a status text and sizes the download
 * progress bar when the total is known, or a received-bytes text when it is not. CANCELLED and
 * ERROR set the status and hide the bar. Each handled broadcast ends in updateMenuItems so the
 * download and cancel entries follow.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast14394_Episode$FileDownloaderReceiver extends BroadcastReceiver {
  /**
   * Screen whose status text, progress bar and menu this receiver updates.
   */
  final Podcast14394_Episode episode;

  public Podcast14394_Episode$FileDownloaderReceiver(Podcast14394_Episode episode) {
    super();
    this.episode = episode;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();

    if ("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
      final String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
      // An empty or missing URI never matches, because getCurrentUri returns an empty string when
      // no item is shown.
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        final long progressBytes = intent.getLongExtra("com.ralvedex.maha.extra.PROGRESS_BYTES", 0L);
        final long totalBytes = intent.getLongExtra("com.ralvedex.maha.extra.TOTAL_BYTES", 0L);

        // A total of 0, as when TOTAL_BYTES is absent, takes the else branch that reports only the
        // bytes received.
        if (totalBytes > 0) {
          episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

          // Both byte counts go through the same conversion, so progress and max stay on one scale
          // for the ProgressBar's int values.
          final int progress = TimeFormatter.toProgressValue(progressBytes);
          final int max = TimeFormatter.toProgressValue(totalBytes);

          if (episode.downloadProgress == null) {
            // The bar is looked up on first use and cached on the episode for the other receivers.
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
          }
          if (episode.downloadProgress != null) {
            episode.downloadProgress.setMax(max);
            episode.downloadProgress.setProgress(progress);
            // The bar hides once progress reaches max: with max 500 and progress 500 it becomes
            // GONE, so a finished download leaves no bar.
            episode.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
          }
        } else {
          episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
        }

        episode.updateMenuItems();
      }
    } else if ("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
      final String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        episode.showState(CacheStatus.CANCELLED);

        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(ProgressBar.GONE);
        }

        episode.updateMenuItems();
      }
    } else if ("com.ralvedex.maha.FileDownloader.broadcast.ERROR".equals(action)) {
      final String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
      if (fromUri != null && fromUri.length() > 0 && fromUri.equals(episode.getCurrentUri())) {
        String errorMessage = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
        // A non-empty message goes through the error_message string; otherwise the generic ERROR
        // label is shown.
        if (errorMessage != null && errorMessage.length() > 0) {
          episode.setStatusText(context.getString(R.string.error_message, errorMessage));
        } else {
          episode.showState(CacheStatus.ERROR);
        }

        if (episode.downloadProgress == null) {
          episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        }
        if (episode.downloadProgress != null) {
          episode.downloadProgress.setVisibility(ProgressBar.GONE);
        }

        episode.updateMenuItems();
      }
    }
  }
}
