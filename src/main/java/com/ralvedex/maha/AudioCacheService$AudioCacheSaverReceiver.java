/*
 * Handles the saver service's SAVED, CANCELLED and ERROR broadcasts, acting only on the file named
 * in the service's saveFileName. Each of the three outcomes relays its broadcast and ends the
 * save. Then, if switchCache left a file in queuedFileName, it starts loading that file. So a
 * cache switch goes ahead whether the old file's save succeeded or not.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver
	extends BroadcastReceiver
{
	final AudioCacheService service;
	
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
	{
		this.service = service;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ( "com.ralvedex.maha.AudioCacheSaver.broadcast.SAVED".equals(action) ) { //$NON-NLS-1$
			String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME"); //$NON-NLS-1$
			// A reply for a file that is not the one being saved is ignored, as in the loader
			// receiver.
			if ( fileName != null && fileName.equals(service.saveFileName) ) {
			    service.broadcastSaved(fileName);
				service.saving = false;
				// Cleared so that a later saveCache with the same name is accepted instead of
				// being refused as a duplicate.
				service.saveFileName = ""; //$NON-NLS-1$
				// Example: switching from a.dat to b.dat leaves b.dat queued. The SAVED reply for
				// a.dat lands here and starts loading b.dat.
				if ( service.queuedFileName != null && service.queuedFileName.length() > 0 ) {
					service.loadCache(service.queuedFileName);
					service.queuedFileName = ""; //$NON-NLS-1$
				}
			}
		}
		else if ( "com.ralvedex.maha.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) { //$NON-NLS-1$
			String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME"); //$NON-NLS-1$
			if ( fileName != null && fileName.equals(service.saveFileName) ) {
				service.broadcastCancelled(fileName);
				service.saving = false;
				service.saveFileName = ""; //$NON-NLS-1$
				if ( service.queuedFileName != null && service.queuedFileName.length() > 0 ) {
					service.loadCache(service.queuedFileName);
					service.queuedFileName = ""; //$NON-NLS-1$
				}
			}
		}
		else if ( "com.ralvedex.maha.AudioCacheSaver.broadcast.ERROR".equals(action) ) { //$NON-NLS-1$
			String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME"); //$NON-NLS-1$
			if ( fileName != null && fileName.equals(service.saveFileName) ) {
				service.broadcastError();
				service.saving = false;
				service.saveFileName = ""; //$NON-NLS-1$
				if ( service.queuedFileName != null && service.queuedFileName.length() > 0 ) {
					service.loadCache(service.queuedFileName);
					service.queuedFileName = ""; //$NON-NLS-1$
				}
			}
		}
	}		
}
