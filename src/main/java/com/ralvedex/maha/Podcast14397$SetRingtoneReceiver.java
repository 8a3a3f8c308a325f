/*
 * Receives the set-ringtone service's RINGTONE_SET and ERROR broadcasts for the podcast list
 * activity, which registers it in onStart and unregisters it in onStop; onReceive only reads the
 * action.
 */
package com.ralvedex.maha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast14397$SetRingtoneReceiver extends BroadcastReceiver
{
    final Podcast14397 podcast;

    public Podcast14397$SetRingtoneReceiver(Podcast14397 audioActivity)
    {
        podcast = audioActivity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Results of setting a ringtone are not shown
        intent.getAction();
    }
}
