/*
 * Applies the playlist manager service's results to the list activity. A loaded or expanded
 * playlist is taken from the manager's shared current playlist and given the saved repeat mode and
 * the activity's shuffle mode. It is then pushed to the audio service, shown in the list, and the
 * menu is rebuilt. When no playlist could be loaded, it is expanded instead. An expansion ends,
 * whether it succeeds or fails, by hiding the refresh progress.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14394$PlaylistManagerReceiver extends BroadcastReceiver {
	final Podcast14394 activity;

	public Podcast14394$PlaylistManagerReceiver(Podcast14394 podcast) {
		super();
		activity = podcast;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.ralvedex.maha.Podcast14394.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is worked out before activity.playlist is replaced. The service takes the new
			// list only if it holds nothing or the same playlist, so playback of another playlist
			// is left alone.
			boolean playingService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode mode = RepeatMode.saved(context);
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist updatedPlaylist = Podcast14394_PlaylistManager.getCurrentPlaylist();
			if (updatedPlaylist != null) {
				activity.playlist = updatedPlaylist;
				activity.playlist.setRepeatMode(mode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				// After a load the playlist is written back through the manager; the expansion
				// branch skips this because the expand request already sets SAVE_AFTER_EXPANDING.
				activity.savePlaylist();
				if (playingService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.invalidateOptionsMenu();
			}
		} else if ("com.ralvedex.maha.Podcast14394.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			activity.expandPlaylist();
		} else if ("com.ralvedex.maha.Podcast14394.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean playingService = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
			RepeatMode mode = RepeatMode.saved(context);
			ShuffleMode shuffleMode = activity.getShuffleMode();
			Playlist updatedPlaylist = Podcast14394_PlaylistManager.getCurrentPlaylist();
			if (updatedPlaylist != null) {
				activity.playlist = updatedPlaylist;
				activity.playlist.setRepeatMode(mode);
				activity.playlist.setShuffleMode(shuffleMode);
				activity.updateServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				if (playingService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				activity.invalidateOptionsMenu();
			}
			activity.hideProgress();
		} else if ("com.ralvedex.maha.Podcast14394.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.ralvedex.maha.Podcast14394.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.ralvedex.maha.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant.
				PlaylistStatus parsed = PlaylistStatus.valueOf(status);
				switch (parsed) {
				case ERROR_EXPANDING:
					activity.hideProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
