/*
 * Robolectric test that ScrollingTextView still reports focus after focus has moved to another
 * view and its window has lost focus. The view is set up as a single-line marquee with text long
 * enough to scroll, next to an EditText that takes focus.
 */
package com.ralvedex.maha;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollingTextViewTest {

    @Test
    public void keepsReportingFocusAfterFocusMovesAway() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        ScrollingTextView marquee = new ScrollingTextView(activity);
        marquee.setSingleLine(true);
        marquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        marquee.setFocusable(true);
        marquee.setText("A title much too long to fit on the line, so that it has to scroll");
        EditText other = new EditText(activity);
        layout.addView(marquee);
        layout.addView(other);
        activity.setContentView(layout);

        marquee.requestFocus();
        other.requestFocus();
        // The window focus loss is delivered only after the EditText holds focus, and the test
        // expects isFocused to stay true anyway.
        marquee.onWindowFocusChanged(false);

        assertTrue(other.hasFocus());
        assertTrue(marquee.isFocused());
    }
}
