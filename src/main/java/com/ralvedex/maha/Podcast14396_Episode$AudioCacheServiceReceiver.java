/*
 * Updates the episode screen from broadcasts of the audio cache service. onReceive picks a branch
 * by action. The LOADED branch matches on the cache file name, and every other branch acts only
 * when the broadcast's URI extra equals the episode's getCurrentUri, so news about other files is
 * ignored. Branches change the episode's status text, download progress bar and options menu, and
 * after a finished download with AUTOPLAY set they send a play request to AudioService. The
 * episode creates and registers this receiver in onStart and unregisters it in onStop.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

/**
 * Cache service listener receiver
 */
public class Podcast14396_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Activity whose fields and methods every branch reads and changes; ClearStatusTask reaches it
	 * through this field too.
	 */
	final Podcast14396_Episode episode;

	public Podcast14396_Episode$AudioCacheServiceReceiver(final Podcast14396_Episode episode) {
		this.episode = episode;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		// The file name tested below is the same literal as the episode's CACHE_PERSIST_FILE, so
		// only loading this podcast's cache file refreshes the download menu.
		if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action)) {
			final String cacheFileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
			
			if (cacheFileName != null &&
			  cacheFileName.equals("Podcast14396_cache.dat")) {
				episode.updateDownloadMenu();
			}
		}
		else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String downloadFromUri =
				intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			
			// A missing or empty URI is dropped before the comparison with the shown track.
			if (downloadFromUri != null && downloadFromUri.length() > 0) {
				if (downloadFromUri.equals(episode.getCurrentUri())) {
					episode.updateDownloadMenu();
				}
			}
		}
		else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action) ||
		  "com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			// Hide progress bar
			String downloadFromUri =
				intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			
			if (downloadFromUri != null && downloadFromUri.length() > 0) {
				if (downloadFromUri.equals(episode.getCurrentUri())) {
					// The bar is looked up once and kept in the episode's field, which
					// FileDownloaderReceiver also fills and shows during a download; here it is
					// hidden because the download is over.
					if (episode.downloadProgress == null) {
						episode.downloadProgress =
							(ProgressBar) episode.findViewById(R.id.download_progress);
					}
					
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					
					episode.updateDownloadMenu();
					
					// A missing extra counts as false, so a plain download only marks the item
					// DOWNLOADED.
					final boolean autoPlay =
						intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
					
					if (autoPlay) {
						final Intent playIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null,
							episode.getApplicationContext(), AudioService.class);
						
						episode.setStatus(CacheStatus.PLAYING);
						
						if (downloadFromUri != null &&
						  episode.audioCache != null &&
						  episode.playlist != null) {
							// When a player is bound, its getPosition() value is passed as the
							// item index; with no player the index stays -1 and the status is set
							// for the URI as a whole.
							int itemIndex = -1;
							
							if (episode.audioService != null) {
								itemIndex = episode.audioService.getPosition();
							}
							
							if (itemIndex != -1) {
								episode.audioCache.setItemStatus(downloadFromUri,
									itemIndex, CacheStatus.PLAYING);
							}
							else {
								episode.audioCache.setStatus(downloadFromUri,
									CacheStatus.PLAYING);
							}
						}
						
						// Player type 2 matches the episode's PLAYER_TYPE, which
						// AudioServiceReceiver requires before it shows state changes.
						playIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", episode.currentTrack);
						playIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
						
						// startAudioService also binds the player when it is neither bound nor
						// binding.
						episode.startAudioService(playIntent);
						
					}
					else {
						episode.setStatus(CacheStatus.DOWNLOADED);
						
						if (downloadFromUri != null &&
						  episode.audioCache != null &&
						  episode.playlist != null) {
							int itemIndex = -1;
							
							if (episode.audioService != null) {
								itemIndex = episode.audioService.getPosition();
							}
							
							if (itemIndex != -1) {
								episode.audioCache.setItemStatus(downloadFromUri,
									itemIndex, CacheStatus.DOWNLOADED);
							}
							else {
								episode.audioCache.setStatus(downloadFromUri,
									CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
		}
		else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action)) {
			final String deletedFile =
				intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			
			if (deletedFile != null && deletedFile.length() > 0) {
				if (deletedFile.equals(episode.getCurrentUri())) {
					episode.showStatus(context.getString(R.string.status_deleted));
					
					if (episode.handler != null) {
						// After 4.5 seconds ClearStatusTask empties the status text; with no
						// handler the deleted label stays until another status replaces it.
						int delayMillis = 4500;
						
						episode.handler.postDelayed(new ClearStatusTask(this), delayMillis);
					}
					
					final Toast toast = Toast.makeText(episode,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG);
					
					toast.show();
				}
			}
		}
		else if ("com.ralvedex.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
			final String cancelledFile =
				intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			
			if (cancelledFile != null && cancelledFile.length() > 0) {
				if (cancelledFile.equals(episode.getCurrentUri())) {
					episode.setStatus(CacheStatus.CANCELLED);
					episode.updateDownloadMenu();
				}
			}
		}
		else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) {
			final String failedFile =
				intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			
			if (failedFile != null && failedFile.length() > 0) {
				if (failedFile.equals(episode.getCurrentUri())) {
					final String message =
						intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
					
					if (message != null && message.length() > 0) {
						// A non-empty message is shown formatted into error_message; otherwise the
						// generic ERROR label is used.
						episode.showStatus(context.getString(R.string.error_message, message));
					}
					else {
						episode.setStatus(CacheStatus.ERROR);
					}
					
					episode.updateDownloadMenu();
				}
			}
		}
		else if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// Update status for this file
			CacheStatus status = null;
			// This action names the file in the FILE extra, not FROM_URI.
			final String fileUri = intent.getStringExtra("com.ralvedex.maha.extra.FILE");
			
			if (fileUri != null && fileUri.length() > 0) {
				if (fileUri.equals(episode.getCurrentUri())) {
					final String statusName = intent.getStringExtra("com.ralvedex.maha.extra.STATUS");
					
					if (statusName != null) {
						// valueOf needs the exact name of a CacheStatus constant and throws
						// IllegalArgumentException for any other text; a missing STATUS extra
						// leaves the screen unchanged.
						status = CacheStatus.valueOf(statusName);
						
						episode.setStatus(status);
						episode.updateDownloadMenu();
					}
				}
			}
		}
	}
	
	/**
	 * Clears the "deleted" status of the episode.
	 */
	static class ClearStatusTask implements Runnable {
		private final Podcast14396_Episode$AudioCacheServiceReceiver receiver;
		
		ClearStatusTask(Podcast14396_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}
		
		@Override
		public void run() {
			// An empty status removes the deleted label, and also any status set during the delay.
			receiver.episode.showStatus("");
		}
	}
}
