/*
 * Passes the audio service's broadcasts on to the podcast list activity while the service plays
 * that activity's own playlist. A state change redraws the rows, a position change moves the seek
 * bar and the elapsed-time label, and an error message replaces the track title text through
 * showStatusText.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Podcast14397$AudioServiceReceiver extends BroadcastReceiver
{
    final Podcast14397 podcast;

    public Podcast14397$AudioServiceReceiver(Podcast14397 audioActivity)
    {
        podcast = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Only react to broadcasts about the playlist shown here
        if (podcast.isPlayingPlaylist() == true)
        {
            if ("com.ralvedex.maha.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.ralvedex.maha.extra.STATE");
                intent.getIntExtra("com.ralvedex.maha.extra.PLAYER_TYPE", 0);

                BaseAdapter adapter = (BaseAdapter) podcast.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ralvedex.maha.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update seek bar, if any
                if (podcast.seekBar != null)
                {
                    // formatTime treats the value as milliseconds; a missing extra reads as 0.
                    int seekPosition = intent
                            .getIntExtra("com.ralvedex.maha.extra.SEEK_POSITION", 0);
                    podcast.seekBar.setProgress(seekPosition);

                    Podcast14397.setCurrentTime(podcast, Podcast14397.formatTime(seekPosition));
                }
            }
            else if ("com.ralvedex.maha.broadcast.ERROR".equals(action))
            {
                String status = intent
                        .getStringExtra("com.ralvedex.maha.extra.ERROR_MESSAGE");

                // Only a null message is ignored; an empty one still clears the title text.
                if (status != null)
                {
                    Podcast14397.showStatusText(podcast, status);
                }
            }
        }
    }
}
