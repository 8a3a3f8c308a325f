/*
 * Mirrors the FileDownloader service's progress into the service's cache map. Each broadcast
 * carries the item's FROM_URI, and only URIs already present in the map are handled, so downloads
 * the map does not know are ignored. DOWNLOADING and DOWNLOADED set the item's status and are
 * re-sent as AudioCache broadcasts with the TO_PATH. DOWNLOADED also marks the item cached and
 * passes the AUTOPLAY flag on. CANCELLED only sets the status, and ERROR sets it and sends an
 * error broadcast.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ( "com.ralvedex.maha.FileDownloader.broadcast.DOWNLOADING".equals(action) ) { //$NON-NLS-1$
			String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI"); //$NON-NLS-1$
			// hasItem is tested last, so a null or empty uri never reaches the map.
			if ( uri != null && uri.length() > 0 && service.cache.hasItem(uri) ) {
				String path = intent.getStringExtra("com.ralvedex.maha.extra.TO_PATH"); //$NON-NLS-1$
				service.cache.setStatus(uri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(uri, path);
			}
		}
		// This starts a new if chain rather than continuing the one above; since the action equals
		// at most one of these strings, at most one branch still runs.
		if ( "com.ralvedex.maha.FileDownloader.broadcast.DOWNLOADED".equals(action) ) { //$NON-NLS-1$
			String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI"); //$NON-NLS-1$
			if ( uri != null && uri.length() > 0 && service.cache.hasItem(uri) ) {
				String path = intent.getStringExtra("com.ralvedex.maha.extra.TO_PATH"); //$NON-NLS-1$
				service.cache.setItemCached(uri, true);
				service.cache.setStatus(uri, CacheStatus.DOWNLOADED);
				// AUTOPLAY counts as false when the downloader leaves it out.
				boolean play = intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false); //$NON-NLS-1$
				service.broadcastDownloaded(uri, path, play);
			}
		}
		else if ( "com.ralvedex.maha.FileDownloader.broadcast.CANCELLED".equals(action) ) { //$NON-NLS-1$
			String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI"); //$NON-NLS-1$
			if ( uri != null && uri.length() > 0 && service.cache.hasItem(uri) )
				service.cache.setStatus(uri, CacheStatus.CANCELLED);
		}
		else if ( "com.ralvedex.maha.FileDownloader.broadcast.ERROR".equals(action) ) { //$NON-NLS-1$
			String uri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI"); //$NON-NLS-1$
			if ( uri != null && uri.length() > 0 && service.cache.hasItem(uri) ) {
				service.cache.setStatus(uri, CacheStatus.ERROR);
				String message = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE"); //$NON-NLS-1$
				// A non-empty message goes out with the uri; otherwise a plain error with an empty
				// FILE goes out.
				if ( message != null && message.length() > 0 ) 
					service.broadcastErrorMessage(uri, message);
				else 
					service.broadcastError();
			}
		}
	}
}
