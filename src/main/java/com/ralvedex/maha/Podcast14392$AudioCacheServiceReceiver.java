/*
 * Turns the audio cache service's broadcasts into updates of the podcast list screen it was built
 * with. Status changes and a loaded cache file for this podcast redraw the rows. A finished or
 * already cached download of a track in the current playlist can start playback through the audio
 * service. A deletion of such a track, or any cache error with a message, shows a toast. It reads
 * and writes the activity's playlist, adapter, service and task fields directly.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast14392$AudioCacheServiceReceiver extends BroadcastReceiver {

	final Podcast14392 activity;
	
	public  Podcast14392$AudioCacheServiceReceiver(final Podcast14392 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final Podcast14392 activity = this.activity;
		final String action = intent.getAction();
		if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// getListAdapter returns null until refreshList has set an adapter, so the redraw is
			// skipped then.
			final BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
			if (ba != null) {
				ba.notifyDataSetChanged();
			}
		} else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
			final String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0) {
				int idx = -1;
				// With no playlist yet, or a URI that is not in the current playlist, idx stays -1
				// and the broadcast is ignored.
				if (activity.playlist != null) idx = activity.playlist.indexOfUri(fileName);
				if (idx != -1) {
					// Without the AUTOPLAY extra the default false applies, so the download only
					// lands in the cache.
					boolean play = intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
					if (play) {
						// When the service is bound it is given this playlist first, so that
						// TRACK_INDEX refers to it. When it is not bound, the PLAY intent alone
						// starts the service and bindAudioService connects afterwards.
						if (activity.audioService != null) {
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
							activity.audioService.setPlayWhenReady(true);
						}
						Intent i2 = new Intent("com.ralvedex.maha.audio.action.PLAY", null, activity, AudioService.class);
						i2.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", idx);
						i2.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
						activity.startService(i2);
						activity.bindAudioService();
					}
				}
			}
		} else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action)) {
			final String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			if (fileName != null && fileName.length() > 0) {
				int idx = -1;
				if (activity.playlist != null) idx = activity.playlist.indexOfUri(fileName);
				if (idx != -1) {
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
			// Only the LOADED broadcast for this podcast's own cache file starts a new
			// CacheLoadTask; other file names are ignored.
			if (fileName != null && fileName.equals("Podcast14392_cache.dat")) {
				activity.cacheLoadTask = new CacheLoadTask(activity);
				if (activity.cacheLoadTask != null) activity.cacheLoadTask.execute();
				final BaseAdapter ba = (BaseAdapter) activity.getListAdapter();
				if (ba != null) {
					ba.notifyDataSetChanged();
				}
			}
		} else if ("com.ralvedex.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) {
			String text = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
			if (text != null && text.length() > 0) {
				Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
			}
		}
	}
}
