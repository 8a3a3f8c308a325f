/*
 * Checks the height cut-off of DisplayUtils.isLargeScreen under two Robolectric screen
 * configurations at mdpi, where one dp is one pixel: 500 dp high is not large, 501 dp is. The
 * application context and an activity context must agree in both cases.
 */
package com.ralvedex.maha;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {

    @Test
    @Config(qualifiers = "w320dp-h500dp-mdpi")
    public void screen500PixelsHighIsNotLarge() {
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(DisplayUtils.isLargeScreen(app));
        assertFalse(DisplayUtils.isLargeScreen(activity));
    }

    @Test
    @Config(qualifiers = "w320dp-h501dp-mdpi")
    public void screenTallerThan500PixelsIsLarge() {
        Context app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(DisplayUtils.isLargeScreen(app));
        assertTrue(DisplayUtils.isLargeScreen(activity));
        // A null context gets the same answer as the real contexts in this configuration.
        assertTrue(DisplayUtils.isLargeScreen(null));
    }
}
