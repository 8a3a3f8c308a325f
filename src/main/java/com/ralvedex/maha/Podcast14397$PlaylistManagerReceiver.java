/*
 * Applies the results of the playlist manager service to the podcast list activity. A loaded or
 * expanded playlist replaces the activity's list, takes the saved repeat mode and the activity's
 * shuffle mode, is matched to the service's current track, redrawn, and handed to the audio
 * service when that service had no list or was playing the old one; only a loaded list is saved
 * again. A missing saved file triggers an expansion, and an expansion error hides the busy
 * spinner.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14397$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Podcast14397 podcast;

    public Podcast14397$PlaylistManagerReceiver(Podcast14397 audioActivity)
    {
        podcast = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.ralvedex.maha.Podcast14397.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Computed before podcast.playlist is replaced, so it compares the service's list with
            // the old list; also true when the service has no list yet.
            boolean isPlaying = (podcast.audioService != null
                    && (podcast.audioService.getPlaylist() == null || podcast.audioService
                            .getPlaylist().isSamePlaylist(podcast.playlist) == true) ? true
                    : false);

            RepeatMode repeatMode = RepeatMode.saved(context);
            ShuffleMode shuffleMode = podcast.getShuffleMode();

            // Take the loaded playlist
            Playlist loaded = Podcast14397_PlaylistManager.getPlaylist();

            if (loaded != null)
            {
                podcast.playlist = loaded;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);

                // Put the playlist position on the same track and copy the status
                Podcast14397.applyPlaylist(podcast, podcast.playlist);

                Podcast14397.refreshListView(podcast, podcast.getListView());

                // Save it
                podcast.savePlaylist();

                if (isPlaying == true)
                {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }

                // Force the options menu back to life
                podcast.invalidateOptionsMenu();
            }
        }
        else if ("com.ralvedex.maha.Podcast14397.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // We must not have had a file, so expand
            podcast.expandPlaylist();
        }
        else if ("com.ralvedex.maha.Podcast14397.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean isPlaying = (podcast.audioService != null
                    && (podcast.audioService.getPlaylist() == null || podcast.audioService
                            .getPlaylist().isSamePlaylist(podcast.playlist) == true) ? true
                    : false);

            RepeatMode repeatMode = RepeatMode.saved(context);
            ShuffleMode shuffleMode = podcast.getShuffleMode();

            // Take the expanded playlist
            Playlist expanded = Podcast14397_PlaylistManager.getPlaylist();

            if (expanded != null)
            {
                podcast.playlist = expanded;
                podcast.playlist.setRepeatMode(repeatMode);
                podcast.playlist.setShuffleMode(shuffleMode);

                // Put the playlist position on the same track and copy the status
                Podcast14397.applyPlaylist(podcast, podcast.playlist);

                Podcast14397.refreshListView(podcast, podcast.getListView());

                // No savePlaylist in this branch; the expand request built by expandPlaylist
                // carries SAVE_AFTER_EXPANDING set to true.
                if (isPlaying == true)
                {
                    podcast.audioService.setPlaylist(podcast.playlist);
                    podcast.audioService.refresh();
                }

                // Force the options menu back to life
                podcast.invalidateOptionsMenu();
            }

            // Hide the "busy" spinner
            podcast.hideRefreshProgress();
        }
        else if ("com.ralvedex.maha.Podcast14397.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String status = intent
                    .getStringExtra("com.ralvedex.maha.PlaylistManager.extra.STATUS");

            if (status != null)
            {
                // valueOf needs the exact name of a PlaylistStatus constant; any other string
                // throws IllegalArgumentException out of onReceive.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch (playlistStatus)
                {
                case ERROR_EXPANDING:
                    // Hide the "busy" spinner
                    podcast.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
