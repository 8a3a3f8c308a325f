/*
 * Reacts to the audio cache service's broadcasts for the episode screen, acting only when a
 * broadcast names the file of the track the screen shows. Each action updates the screen's status
 * text, download bar and menu items through the activity's package-level fields and methods. A
 * finished download sent with autoplay set also records the playing status in the cache and starts
 * the audio service on the shown track. A deletion shows a short-lived notice, which a delayed
 * DeletedResetTask later replaces with the cache's own status.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast14392_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity that registers this receiver in onStart; every handler reads and writes its
	 * state directly.
	 */
	final Podcast14392_Episode episode;

	public Podcast14392_Episode$AudioCacheServiceReceiver(Podcast14392_Episode activity) {
		this.episode = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action)) {
			String filename = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");

			// LOADED carries a cache file name instead of a URI, and only this podcast's cache
			// file, the one the activity switches to and saves, refreshes the menu.
			if(filename!= null && filename.equals("Podcast14392_cache.dat")) {
				episode.updateMenuVisibility();
			}
		}
		else if("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING".equals(action)) {
			String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

			// The length test keeps an empty URI from matching, since getCurrentFile returns an
			// empty string when no track is shown.
			if(fromUri != null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					episode.updateMenuVisibility();
				}
			}
		}
		else if("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			boolean autoPlay = intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
			String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

			if(fromUri!= null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {

					// The bar is looked up lazily and kept in the activity; a layout without it
					// leaves the field null and the hiding is skipped.
					if(episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
					}

					if(episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					episode.updateMenuVisibility();

					if(autoPlay) {
						Intent newIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null,
								episode.getApplicationContext(), AudioService.class);

						episode.updateStatus(CacheStatus.PLAYING);

						if (fromUri != null) {
							if(episode.cacheService != null && episode.playlist != null) {
								// -1 stands for no bound audio service here; then only the status
								// is stored, without a position.
								int seekPosition = episode.audioService != null ? episode.audioService.getPosition() : -1;

								if(seekPosition!= -1) {
									episode.cacheService.setItemStatus(fromUri,seekPosition,CacheStatus.PLAYING);
								}
								else {
									episode.cacheService.setStatus(fromUri,CacheStatus.PLAYING);
								}
							}
						}

						// The same track index and player type 2 that playCurrent sends, so the
						// audio service plays the shown track.
						newIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", episode.currentTrack);
						newIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
						episode.startAndBind(newIntent);
					}
					else {
						episode.updateStatus(CacheStatus.DOWNLOADED);

						if (fromUri != null) {
							if(episode.cacheService != null && episode.playlist != null) {
								int seekPosition = episode.audioService != null ? episode.audioService.getPosition() : -1;

								if(seekPosition!= -1) {
									episode.cacheService.setItemStatus(fromUri,seekPosition,CacheStatus.DOWNLOADED);
								}
								else {
									episode.cacheService.setStatus(fromUri,CacheStatus.DOWNLOADED);
								}
							}
						}
					}
			}
			}
		}
		else if("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

			if(fromUri!= null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					episode.setStatusText(context.getString(R.string.status_deleted));

					if(episode.handler!= null) { // 4500 ms..
						// DeletedResetTask holds this receiver, not the activity, and reaches the
						// activity through it when it runs.
						episode.handler.postDelayed(new DeletedResetTask(this),4500L);
					}

					Toast.makeText(episode,context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
		}
		else if("com.ralvedex.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
			String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

			if(fromUri!= null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					episode.updateStatus(CacheStatus.CANCELLED);
					episode.updateMenuVisibility();
				}
			}
		}
		else if("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) {
			String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");

			if(fromUri!= null && fromUri.length() > 0) {
				if(fromUri.equals(episode.getCurrentFile())) {
					String messageText;
				String errorMessage = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");

					if(errorMessage!= null && errorMessage.length() > 0) {
						// A message from the service is embedded in the text; without one the
						// generic ERROR label is shown.
						messageText = context.getString(R.string.error_message,errorMessage);
						episode.setStatusText(messageText);
					} else {
							episode.updateStatus(CacheStatus.ERROR);
					} // else

					episode.updateMenuVisibility();
				}
			} // if
		}
	else if("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
		// STATUS_CHANGE names the file in the FILE extra, not FROM_URI as the other actions do.
		String filename = intent.getStringExtra("com.ralvedex.maha.extra.FILE");

		if(filename!= null && filename.length() > 0) {
			if(filename.equals(episode.getCurrentFile())) {
				String cacheStatus = intent.getStringExtra("com.ralvedex.maha.extra.STATUS");

				if(cacheStatus!= null) {
					// The STATUS extra carries the name of a CacheStatus constant, turned back
					// into the enum here.
					CacheStatus status = CacheStatus.valueOf(cacheStatus);

					episode.updateStatus(status);
					episode.updateMenuVisibility();
				}
			}
		}
	} // STATUS_CHANGE
	} // onReceive

	/**
	 * Takes the "deleted" text away again: the status shows the file's cache state.
	 */
	static class DeletedResetTask implements Runnable {
		private final Podcast14392_Episode$AudioCacheServiceReceiver receiver;

		DeletedResetTask(Podcast14392_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// Reads the status for whatever track is shown when the delay ends, which may differ
			// from the deleted one; without a bound cache service nothing changes.
			receiver.episode.updateCacheStatus(receiver.episode.getCurrentFile());
		}
	}
} // AudioCacheServiceReceiver
