/*
 * Robolectric test of the PodcastPreferences screen. It checks that PlayMode.STREAM is the default
 * before any choice is made. It then taps the DEFAULT_PLAY_MODE list preference, picks the second
 * entry in the dialog, and expects the summary to update and getDefaultPlayMode to return
 * DOWNLOAD.
 */
package com.ralvedex.maha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void pickedPlayModeIsShownAndBecomesTheDefault() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(RuntimeEnvironment.getApplication()));
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference pref = (ListPreference) activity.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", pref.getSummary());

        // The user taps the preference, then "Download first" in its dialog.
        activity.getListView().performItemClick(null, 0, 0);
        // Idling the main looper lets the preference's dialog appear before ShadowDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 1 is "Download first"; the following idle lets the change reach the preference and
        // its summary.
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Download first", pref.getSummary());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
