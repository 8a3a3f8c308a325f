/*
 * Turns broadcasts from the audio cache service into updates of the podcast list activity it was
 * built with. Status changes and a finished cache load redraw the rows; a downloaded or already
 * cached file whose uri is in the current playlist starts playback when the broadcast's AUTOPLAY
 * extra is true; a deleted file of this playlist and any cache error produce a long toast. The
 * activity registers one instance in onStart and unregisters it in onStop, so onReceive runs on
 * the main thread only while the activity is started.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast14397$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity whose playlist, audioService and list adapter every branch reads; set once by
     * the constructor.
     */
    final Podcast14397 podcast;

    public Podcast14397$AudioCacheServiceReceiver(Podcast14397 audioActivity)
    {
        podcast = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if ("com.ralvedex.maha.AudioCache.broadcast.STATUS_CHANGE".equals(action))
        {
            BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();

            if (adapter != null)
            {
                // Update flashing currently-playing row
                adapter.notifyDataSetChanged();
            }
        }
        else if ("com.ralvedex.maha.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.ralvedex.maha.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
        {
            String filename = intent
                    .getStringExtra("com.ralvedex.maha.extra.FROM_URI");

            if (filename != null && filename.length() > 0)
            {
                // Index of the finished uri in the shown playlist, or -1 when there is no playlist
                // or the uri is not in it; -1 suppresses autoplay.
                int index = (podcast.playlist != null ? podcast.playlist
                        .indexOfUri(filename) : -1);

                // Start playback if the autoplay flag is true
                if (index != -1 && intent.getBooleanExtra(
                        "com.ralvedex.maha.extra.AUTOPLAY", false) == true)
                {
                    if (podcast.audioService != null)
                    {
                        // A bound service first gets this playlist, so the TRACK_INDEX sent below
                        // points into the same list; PLAYER_TYPE 2 equals the activity's
                        // PLAYER_TYPE constant.
                        podcast.audioService.setPlaylist(podcast.playlist);
                        podcast.audioService.refresh();
                        podcast.audioService.setPlayWhenReady(true);
                    }

                    Intent playIntent = new Intent("com.ralvedex.maha.audio.action.PLAY",
                            null, podcast, AudioService.class);
                    playIntent.putExtra("com.ralvedex.maha.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 2);
                    podcast.startService(playIntent);

                    // Binds the activity to the service if it is neither bound nor binding;
                    // bindAudioService does nothing otherwise.
                    podcast.bindAudioService();
                }
            }
        }
        else if ("com.ralvedex.maha.AudioCache.broadcast.DELETED".equals(action))
        {
            String filename = intent
                    .getStringExtra("com.ralvedex.maha.extra.FROM_URI");

            if (filename != null && filename.length() > 0 &&
                    podcast.playlist != null && podcast.playlist.indexOfUri(filename) != -1)
            {
                Toast.makeText(podcast, R.string.downloaded_file_deleted,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if ("com.ralvedex.maha.AudioCache.broadcast.LOADED".equals(action))
        {
            String filename = intent
                    .getStringExtra("com.ralvedex.maha.extra.FILENAME");

            // Only this cache file name reacts, the same name AudioCacheConnection switches the
            // service to, so loads of other caches are ignored.
            if (filename != null && filename.equals("Podcast14397_cache.dat"))
            {
                // Creates and runs a new CacheLoadTask, kept in trackInfoTask so onStop can cancel
                // it.
                Podcast14397.startCacheLoad(podcast);

                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if ("com.ralvedex.maha.AudioCache.broadcast.ERROR".equals(action))
        {
            String error = intent
                    .getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");

            if (error != null && error.length() > 0)
            {
                Toast.makeText(podcast, error, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
