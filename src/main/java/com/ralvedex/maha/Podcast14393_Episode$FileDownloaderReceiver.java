/*
 * Follows the file downloader's broadcasts for the displayed episode. Progress updates the status
 * text and the download bar, and a cancel or error hides the bar and sets the matching status.
 * Broadcasts for any other URI are ignored. Each handled case ends by refreshing the download,
 * cancel and delete menu items.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast14393_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	final Podcast14393_Episode episode;
	
	public Podcast14393_Episode$FileDownloaderReceiver(Podcast14393_Episode episode) {
		super();
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String strAction = intent.getAction();
        if ("com.ralvedex.maha.FileDownloader.broadcast.PROGRESS".equals(strAction)) {
        	String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
	        // Update the progress bar
        	if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentUri()))) {
		        long progressBytes = intent.getLongExtra("com.ralvedex.maha.extra.PROGRESS_BYTES", 0);
		        long totalBytes = intent.getLongExtra("com.ralvedex.maha.extra.TOTAL_BYTES", 0);
		        // A total of 0 means the size is unknown. Only the bytes so far are then shown,
		        // and the bar is left untouched.
		        if (totalBytes > 0) {
		        	episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
		            // Both byte counts go through toProgressValue, so the bar's max and progress
		            // share one scale.
		            int progressKBytes = TimeFormatter.toProgressValue(progressBytes);
		            int totalKBytes = TimeFormatter.toProgressValue(totalBytes);
		            if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		            if (episode.downloadProgress != null) {
			            episode.downloadProgress.setMax(totalKBytes);
			            episode.downloadProgress.setProgress(progressKBytes);
			            // The bar shows only while the download is unfinished: with values 500 and
			            // 1000 it is visible, and at 1000 and 1000 it is hidden.
			            episode.downloadProgress.setVisibility((progressKBytes < totalKBytes) ? View.VISIBLE : View.GONE);
		            }
		        } else {
		        	episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
		        }
		        
	    		episode.updateMenuItems();
        	}
        }
        else if ("com.ralvedex.maha.FileDownloader.broadcast.CANCELLED".equals(strAction)) {
        	String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
        	// The length test keeps an empty FROM_URI from matching the empty string getCurrentUri
        	// returns when no track is shown.
        	if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentUri()))) {
				episode.setStatus(CacheStatus.CANCELLED);
		        
	            // This is a lazy lookup into the field shared with the audio cache receiver, so
	            // the view is found once.
	            if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	            if (episode.downloadProgress != null) {
		            episode.downloadProgress.setVisibility(View.GONE);
	            }
	            
	    		episode.updateMenuItems();
        	}
        }
        else if ("com.ralvedex.maha.FileDownloader.broadcast.ERROR".equals(strAction)) {
        	String errorFromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
	        if ((errorFromUri != null) && (errorFromUri.length() > 0) && (errorFromUri.equals(episode.getCurrentUri()))) {
	        	String message = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
	        	// A non-empty message is shown through the error_message format; otherwise the
	        	// ERROR status label is used.
	        	if ((message != null) && (message.length() > 0)) {
	        		episode.setStatusText(context.getString(R.string.error_message, message));
	        	} else {
	        		episode.setStatus(CacheStatus.ERROR);
	        	}
	            if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
	            if (episode.downloadProgress != null) {
		            episode.downloadProgress.setVisibility(View.GONE);
	            }
				episode.updateMenuItems();
	        }
        }
	}
}
