/*
 * Shows the download progress of the episode screen's track from the file downloader's broadcasts.
 * Progress broadcasts update the status text and the download bar, while error and cancel
 * broadcasts show their status and hide the bar. Every branch acts only when FROM_URI equals the
 * shown track's file, and then refreshes the menu items.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast14392_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast14392_Episode episode;

	public Podcast14392_Episode$FileDownloaderReceiver(Podcast14392_Episode activity) {
		this.episode = activity;
	} // ctor

	@Override
	public void onReceive(Context context, Intent intent) { // handle events
		String action = intent.getAction();

		if("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS".equals(action)) {
			String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.ralvedex.maha.extra.PROGRESS_BYTES",0L);
					long totalBytes = intent.getLongExtra("com.ralvedex.maha.extra.TOTAL_BYTES",0L);
					String progressText;

					// A total of 0 means the size is unknown: only the bytes so far are shown and
					// the bar is left as it is.
					if(totalBytes > 0) {
						progressText = TimeFormatter.formatProgress(context,progressBytes,totalBytes,context.getString(R.string.downloading_x_of_y_bytesize));
						episode.setStatusText(progressText);

						// Both counts go through toProgressValue, so the bar's max and progress
						// share one unit.
						int sizeInKilobytes = TimeFormatter.toProgressValue(progressBytes);
						int totalInKilobytes = TimeFormatter.toProgressValue(totalBytes);

						if(episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
						}

						if(episode.downloadProgress != null) {
							episode.downloadProgress.setMax(totalInKilobytes);
							episode.downloadProgress.setProgress(sizeInKilobytes);
							// The bar stays visible while progress is below the total, for example
							// half way, and hides once the converted values are equal.
							episode.downloadProgress.setVisibility(sizeInKilobytes < totalInKilobytes ? View.VISIBLE : View.GONE);
						}
					}
					else {
						progressText = TimeFormatter.formatBytes(context,progressBytes,context.getString(R.string.downloading_x_bytesize));
						episode.setStatusText(progressText);
					}

					// Refreshing the menu lets the download and cancel items follow the new state.
					episode.updateMenuVisibility(); // option to cancel may now be visible, etc.
				}
			}
	}
	else if("com.ralvedex.maha.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

			if(fromUri!= null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					String messageText;
					String errorMessage = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");

					if(errorMessage!= null && errorMessage.length() > 0) {
						messageText = context.getString(R.string.error_message,errorMessage);

						episode.setStatusText(messageText);
					} else {
							episode.updateStatus(CacheStatus.ERROR);
					}

					// Looked up lazily, as in the cache receiver; a missing bar is skipped.
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}

					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					episode.updateMenuVisibility();
				}
			} // if
		}
		else if("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

			if(fromUri!= null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					// Cancelling shows the CANCELLED label and hides the bar just as an error
					// does.
					episode.updateStatus(CacheStatus.CANCELLED);

					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}

					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					episode.updateMenuVisibility();
				}
			}
		}
	} // onReceive
} // FileDownloaderReceiver
