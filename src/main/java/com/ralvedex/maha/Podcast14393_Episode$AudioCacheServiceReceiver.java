/*
 * Turns broadcasts from the audio cache service into updates on the episode screen that owns it.
 * Each action except LOADED is checked against the URI of the displayed episode, so reports about
 * other files change nothing. LOADED is checked against this podcast's cache file name instead.
 * The work goes to the episode's status, menu and playback methods, and a finished download can
 * start playback through the audio service. The episode registers this receiver in onStart and
 * drops it in onStop.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

public class Podcast14393_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * Every branch reads and writes this screen's views and service references; the receiver keeps
	 * no state of its own.
	 */
	final Podcast14393_Episode episode;
	
	public Podcast14393_Episode$AudioCacheServiceReceiver(Podcast14393_Episode episode) {
		super();
		this.episode = episode;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	String strAction = intent.getAction();
		if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(strAction)) {
			String cacheName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
			if (cacheName != null) {
				// This is the same file name the episode passes to switchCache and saveCache, so
				// only a load of this podcast's cache refreshes the menu.
				if (cacheName.equals("Podcast14393_cache.dat")) {
					episode.updateMenuItems();
				}
			}
		}
		else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADING".equals(strAction)) {
			String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			// The length test keeps an empty FROM_URI from matching the empty string getCurrentUri
			// returns when no track is shown.
			if ((uri != null) && (uri.length() > 0) && (uri.equals(episode.getCurrentUri()))) {
				episode.updateMenuItems();
			}
		}
		else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(strAction) || "com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(strAction)) {
			String downloadedFileName = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			if ((downloadedFileName != null) && (downloadedFileName.length() > 0) && (downloadedFileName.equals(episode.getCurrentUri()))) {
				// The bar is looked up lazily and stored in the episode's field, which the file
				// downloader receiver shares.
				if (episode.downloadProgress == null) episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
				if (episode.downloadProgress != null) episode.downloadProgress.setVisibility(View.GONE);
				episode.updateMenuItems();
				// AUTOPLAY decides between starting playback and just marking the item as
				// downloaded; a missing extra counts as false.
				boolean autoPlay = intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
				if (autoPlay) {
					Intent intent2 = new Intent("com.ralvedex.maha.audio.action.PLAY", null, episode.getApplicationContext(), AudioService.class);
					episode.setStatus(CacheStatus.PLAYING);
					if ((downloadedFileName != null) && (episode.audioCache != null) && (episode.playlist != null)) {
						// pos stays -1 while the audio service is unbound, and then the status is
						// stored by URI alone. Otherwise it is stored together with the player's
						// position through setItemStatus.
						int pos = -1;
						if (episode.audioService != null)
							pos = episode.audioService.getPosition();
						if (pos != -1)
							episode.audioCache.setItemStatus(downloadedFileName, pos, CacheStatus.PLAYING);
						else
							episode.audioCache.setStatus(downloadedFileName, CacheStatus.PLAYING);
					}
					// Player type 2 is the type the episode sends with every play request, and
					// AudioServiceReceiver applies state changes only for it.
					intent2.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", episode.trackIndex);
					intent2.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
					episode.startAudioService(intent2);
				} else {
					episode.setStatus(CacheStatus.DOWNLOADED);
					if ((downloadedFileName != null) && (episode.audioCache != null) && (episode.playlist != null)) {
						int pos = -1;
						if (episode.audioService != null)
							pos = episode.audioService.getPosition();
						if (pos != -1)
							episode.audioCache.setItemStatus(downloadedFileName, pos, CacheStatus.DOWNLOADED);
						else
							episode.audioCache.setStatus(downloadedFileName, CacheStatus.DOWNLOADED);
					}
				}
			}
		}
		else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(strAction)) {
			String deletedFileName = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			if ((deletedFileName != null) && (deletedFileName.length() > 0) && (deletedFileName.equals(episode.getCurrentUri()))) {
				// The deleted text stays for 4500 ms, after which StatusClearer puts back the
				// cache status.
				episode.setStatusText(context.getString(R.string.status_deleted));
				if (episode.handler != null)
					episode.handler.postDelayed(new StatusClearer(this), 4500);
				Toast.makeText(episode, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
			}
		}
		else if ("com.ralvedex.maha.AudioCache.broadcast.CANCELLED".equals(strAction)) {
			String cancelledFileName = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			if ((cancelledFileName != null) && (cancelledFileName.length() > 0) && (cancelledFileName.equals(episode.getCurrentUri()))) {
				episode.setStatus(CacheStatus.CANCELLED);
				episode.updateMenuItems();
			}
		}
 		else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(strAction)) {
 			String errorFile = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
	        if ((errorFile != null) && (errorFile.length() > 0) && (errorFile.equals(episode.getCurrentUri()))) {
	        	String message = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
	        	if ((message != null) && (message.length() > 0)) {
	        		// A non-empty message is shown through the error_message format; otherwise the
	        		// ERROR label is used.
	        		episode.setStatusText(context.getString(R.string.error_message, message));
	        	} else {
	        		episode.setStatus(CacheStatus.ERROR);
	        	}
				episode.updateMenuItems();
	        }
		}
		else if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(strAction)) {
			// This action carries its URI in FILE rather than FROM_URI.
			String url = intent.getStringExtra("com.ralvedex.maha.extra.FILE");
			if ((url != null) && (url.length() > 0) && (url.equals(episode.getCurrentUri()))) {
				String value = intent.getStringExtra("com.ralvedex.maha.extra.STATUS");
				if (value != null) {
					// value must be the exact name of a CacheStatus constant, as Enum.valueOf
					// requires.
					CacheStatus cacheStatus = CacheStatus.valueOf(value);
					episode.setStatus(cacheStatus);
					episode.updateMenuItems();
				}
			}
		}
    }

	/**
	 * Takes the "deleted" text away again: the status shows the episode's cache state.
	 */
	static class StatusClearer implements Runnable {
		private final Podcast14393_Episode$AudioCacheServiceReceiver receiver;

		StatusClearer(Podcast14393_Episode$AudioCacheServiceReceiver receiver) {
			this.receiver = receiver;
		}

		@Override
		public void run() {
			// The current URI is read when this runs, not when it was posted. If the user moved to
			// another track within the 4.5 seconds, that track's status is shown.
			receiver.episode.updateCacheStatus(receiver.episode.getCurrentUri());
		}
	}
}
