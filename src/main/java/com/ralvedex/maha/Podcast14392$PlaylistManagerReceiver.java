/*
 * Handles the playlist manager service's results for the podcast list screen. A loaded or expanded
 * playlist replaces the activity's playlist, gets the saved repeat mode and the current shuffle
 * mode, is synced with the audio service and redrawn. A load that found nothing starts an
 * expansion, and both the end and the failure of an expansion hide the refresh spinner. The new
 * playlist is taken from the manager's static current playlist, not from the intent, so a null one
 * makes the broadcast do nothing.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14392$PlaylistManagerReceiver extends BroadcastReceiver {

	final Podcast14392 activity;
	
	public  Podcast14392$PlaylistManagerReceiver(final Podcast14392 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.ralvedex.maha.Podcast14392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			Playlist p;
			final AudioService audioService = activity.audioService;
			boolean audioWasPlaying;
			if (audioService == null) {
				audioWasPlaying = false;
			} else {
				// Computed before activity.playlist is replaced, so it compares the service's
				// playlist with the old list. A service holding no playlist also counts, so it is
				// handed the new list.
				audioWasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(activity.playlist);
			}
			// The repeat mode is read from saved settings and overrides whatever mode the new list
			// carries.
			RepeatMode repeatMode = RepeatMode.saved(context);
			ShuffleMode shuffleMode = activity.currentShuffleMode();
			p = Podcast14392_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncPlaylistWithService(activity.playlist);

				activity.refreshList(activity.getListView());

				// Only the load path saves here; the expand path asks for the save itself through
				// SAVE_AFTER_EXPANDING in expandPlaylist.
				activity.savePlaylist();

				if (audioWasPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.invalidateOptionsMenu();
			}
		} else if ("com.ralvedex.maha.Podcast14392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// A failed load falls back to an expansion, which rebuilds the list from the podcast's
			// track resource arrays and shows the refresh spinner.
			activity.expandPlaylist();
		} else if ("com.ralvedex.maha.Podcast14392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			Playlist p;
			final AudioService audioService = activity.audioService;
			boolean oldWasPlaying;
			if (audioService == null) {
				oldWasPlaying = false;
			} else {
				oldWasPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(activity.playlist);
			}
			RepeatMode repeatMode = RepeatMode.saved(context);
			ShuffleMode shuffleMode = activity.currentShuffleMode();
			p = Podcast14392_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				activity.playlist = p;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.syncPlaylistWithService(activity.playlist);
				activity.refreshList(activity.getListView());
				if (oldWasPlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				activity.invalidateOptionsMenu();
			}
			activity.hideRefreshProgress();
		} else if ("com.ralvedex.maha.Podcast14392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

		} else if ("com.ralvedex.maha.Podcast14392.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("com.ralvedex.maha.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				// valueOf throws IllegalArgumentException for a name that is not in
				// PlaylistStatus. Only ERROR_EXPANDING needs work here: it stops the spinner that
				// expandPlaylist started.
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
