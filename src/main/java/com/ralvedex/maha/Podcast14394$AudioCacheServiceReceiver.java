/*
 * Reacts to broadcasts from the audio cache service for the list activity that created it; the
 * activity registers it in onStart and unregisters it in onStop. Cache status changes, and a
 * reload of this podcast's cache file, redraw the rows. A download of a track in the current
 * playlist that finishes, or is already cached, can start playback. Deleting such a track, or a
 * cache error, is reported with a toast.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast14394$AudioCacheServiceReceiver extends BroadcastReceiver {
	final Podcast14394 activity;

	public Podcast14394$AudioCacheServiceReceiver(Podcast14394 podcast) {
		super();
		activity = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			// The cast holds because the activity installs a PlaylistAdapter. The adapter is null
			// until refreshList has run, and the redraw is skipped until then.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action) ||
			"com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
		{
			String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				int trackIndex = -1;
				if (activity.playlist != null) {
					// Only tracks in this activity's playlist count. Any other URI, or no playlist
					// yet, leaves trackIndex at -1 and nothing happens.
					trackIndex = activity.playlist.indexOfUri(fromUri);
				}
				if (trackIndex != -1) {
					// AUTOPLAY is set by the activity's download-and-play request, so a plain
					// download finishes without starting playback.
					boolean startNow = intent.getBooleanExtra("com.ralvedex.maha.extra.AUTOPLAY", false);
					if (startNow) {
						if (activity.audioService != null) {
							// A bound service gets this playlist first, so the PLAY intent's
							// TRACK_INDEX points into this list. The bind afterwards covers the
							// case where the service was not bound yet.
							activity.audioService.setPlaylist(activity.playlist);
							activity.audioService.refresh();
							activity.audioService.setPlayWhenReady(true);
						}
						Intent startIntent = new Intent("com.ralvedex.maha.audio.action.PLAY", null, activity, AudioService.class);
						startIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", trackIndex);
						startIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
						activity.startService(startIntent);
						activity.bindAudioService();
					}
				}
			}
		} else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action)) {
			String fromUri = intent.getStringExtra("com.ralvedex.maha.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (activity.playlist != null && activity.playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(activity, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
		} else if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
			// Only a reload of this podcast's own cache file restarts the activity's cache
			// loading; a broadcast naming any other file is ignored.
			if (fileName != null && fileName.equals("Podcast14394_cache.dat")) {
				activity.startCacheLoad();

				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		} else if ("com.ralvedex.maha.AudioCache.broadcast.CANCELLED".equals(action)) {
		} else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action)) {
			String errorMessage = intent.getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");
			if (errorMessage != null && errorMessage.length() > 0) {
				// A missing or empty message shows no toast.
				Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
