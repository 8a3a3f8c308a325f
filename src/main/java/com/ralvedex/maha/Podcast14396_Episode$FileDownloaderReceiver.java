/*
 * Shows the progress of the shown episode's file download. A PROGRESS broadcast writes a byte
 * count to the status text, sizes the download progress bar and refreshes the download menu.
 * CANCELLED and ERROR hide the bar and show the matching status. Only broadcasts whose FROM_URI
 * equals the episode's getCurrentUri have an effect. The episode also registers this receiver for
 * DOWNLOADED, which matches no branch here.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

/** File downloader service receiver */
public class Podcast14396_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast14396_Episode episode;

	public Podcast14396_Episode$FileDownloaderReceiver(final Podcast14396_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
			final String downloadFromUri =
				intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			
			// A missing or empty URI is dropped before the comparison with the shown track.
			if (downloadFromUri != null && downloadFromUri.length() > 0) {
				if (downloadFromUri.equals(episode.getCurrentUri())) {
					final long current =
						intent.getLongExtra("com.ralvedex.maha.extra.PROGRESS_BYTES", 0);
					
					final long total =
						intent.getLongExtra("com.ralvedex.maha.extra.TOTAL_BYTES", 0);
					
					// With a known total the status shows an x-of-y byte count and the bar is set.
					// A total of 0 or less, which is also the extra's default, means the size is
					// unknown, so only the bytes so far are shown and the bar stays as it is.
					if (total > 0) {
						// File downloaded to date
						episode.showStatus(TimeFormatter.formatProgress(context, current, total,
							context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Both byte counts go through the same conversion, so the bar's max and
						// progress are in the same units.
						final int currentProgress = TimeFormatter.toProgressValue(current);
						final int totalProgress = TimeFormatter.toProgressValue(total);
						
						if (episode.downloadProgress == null) {
							episode.downloadProgress =
								(ProgressBar) episode.findViewById(R.id.download_progress);
						}
						
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(totalProgress);
							episode.downloadProgress.setProgress(currentProgress);
							// The bar stays visible while the converted current value is below the
							// total and hides once it reaches it; equal values hide it.
							episode.downloadProgress.setVisibility(currentProgress < totalProgress ?
								View.VISIBLE : View.GONE);
						}
					}
					else {
						// File downloaded to date (unknown total file size)
						episode.showStatus(TimeFormatter.formatBytes(context, current,
							context.getString(R.string.downloading_x_bytesize)));
					}
					
					// Runs for known and unknown totals alike, so the menu follows each progress
					// step.
					episode.updateDownloadMenu();
				}
			}
		}
		else if ("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
			final String cancelledFile =
				intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			
			if (cancelledFile != null && cancelledFile.length() > 0) {
				if (cancelledFile.equals(episode.getCurrentUri())) {
					// The bar is hidden after cancelling, looked up first if this receiver has not
					// found it yet.
					episode.setStatus(CacheStatus.CANCELLED);
					
					if (episode.downloadProgress == null) {
						episode.downloadProgress = 
							(ProgressBar) episode.findViewById(R.id.download_progress);
					}
				
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					episode.updateDownloadMenu();
				}
			}
		}
		else if ("com.ralvedex.maha.FileDownloader.broadcast.ERROR".equals(action)) {
			final String failedFile =
				intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			
			if (failedFile != null && failedFile.length() > 0) {
				if (failedFile.equals(episode.getCurrentUri())) {
					final String message =
						intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
					
					if (message != null && message.length() > 0) {
						episode.showStatus(context.getString(R.string.error_message, message));
					}
					else {
						// A non-empty message is shown formatted into error_message; otherwise the
						// generic ERROR label is used.
						episode.setStatus(CacheStatus.ERROR);
					}
					
					if (episode.downloadProgress == null) {
						episode.downloadProgress = 
							(ProgressBar) episode.findViewById(R.id.download_progress);
					}
				
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					episode.updateDownloadMenu();
				}
			}
		}
	}
}
