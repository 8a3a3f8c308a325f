/*
 * Handles the loader service's LOADED, CANCELLED and ERROR broadcasts for the AudioCacheService it
 * was built with. A reply counts only when its FILENAME equals the service's loadFileName. It then
 * relays the outcome as an AudioCache broadcast and clears the loading state. On LOADED it also
 * installs the loaded map as the service's cache and makes that file the current one.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver
	extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ( "com.ralvedex.maha.AudioCacheLoader.broadcast.LOADED".equals(action) ) { //$NON-NLS-1$
			String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME"); //$NON-NLS-1$
			// A reply for any file other than the one being loaded, such as a late answer to an
			// earlier request, is dropped without touching the service.
			if ( fileName != null && fileName.equals(service.loadFileName) ) {
				service.cacheFileName = fileName;
				service.cache = (AudioCacheMap) intent.getParcelableExtra("com.ralvedex.maha.extra.AUDIO_CACHE"); //$NON-NLS-1$
				if ( fileName.equals(service.queuedFileName) ) service.queuedFileName = ""; //$NON-NLS-1$
				// The service's listener is attached to the map it held before, so the loaded map
				// gets its own listener; without it, status changes in the new map would not go
				// out as broadcasts.
				service.cache.setListener(new ReceiverCacheListener(this));
			    service.broadcastLoaded(fileName);
				service.loading = false;
				// Clearing the name matters because loadCache refuses a name equal to
				// loadFileName, so the same file could otherwise never be loaded again.
				service.loadFileName = ""; //$NON-NLS-1$
			}
		}
		else if ( "com.ralvedex.maha.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) { //$NON-NLS-1$
			String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME"); //$NON-NLS-1$
			if ( fileName != null && fileName.equals(service.loadFileName) ) {
				service.broadcastCancelled(fileName);
				service.loading = false;
				service.loadFileName = ""; //$NON-NLS-1$
			}
		}
		else if ( "com.ralvedex.maha.AudioCacheLoader.broadcast.ERROR".equals(action) ) { //$NON-NLS-1$
			String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME"); //$NON-NLS-1$
			if ( fileName != null && fileName.equals(service.loadFileName) ) {
				service.broadcastError();
				service.loading = false;
				service.loadFileName = ""; //$NON-NLS-1$
			}
		}
	}

	/**
	 * Sends the loaded map's status changes out as STATUS_CHANGE broadcasts.
	 */
	static final class ReceiverCacheListener implements AudioCacheListener
	{
		private final AudioCacheService$AudioCacheLoaderReceiver receiver;

		ReceiverCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onStatusChanged(String uri, CacheStatus status)
		{
			receiver.service.broadcastStatusChange(uri, status);
		}
	}
}
