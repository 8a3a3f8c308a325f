/*
 * Opens one activity, named by the launch system property, in Robolectric with native graphics,
 * waits for its list to fill, then prints its title, each row's title, date and status, and the
 * status text, and saves a PNG of the window under target. The Robolectric runner supplies the
 * Android environment; nothing is asserted.
 */
package com.ralvedex.maha;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the launcher's part for the screen named by -Dlaunch (default Podcast14392)
 * under Robolectric, prints what it shows and writes a picture of it to target/. Run it with
 * the README's start command, after starting the stand-in podcast server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

	@Test
	public void launch() throws Exception {
		// A full class name loaded by reflection; a class that isn't an Activity fails in
		// asSubclass.
		String name = System.getProperty("launch", "com.ralvedex.maha.Podcast14392");
		// The device's storage and decoder: every track decodes as 3 s of audio.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

		Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
		// Polls every 50 ms for up to 5 s, idling the main looper each time, so rows filled by
		// background work appear; if none arrive, zero rows are printed.
		long end = System.currentTimeMillis() + 5000;
		do {
			Thread.sleep(50);
			Host.idle();
		} while (System.currentTimeMillis() < end && rows(activity) == 0);

		System.out.println("Screen: " + name);
		System.out.println("Title: " + activity.getActionBar().getTitle());
		// Null for a screen that isn't a ListActivity; rows then returns 0, so the loop never
		// calls getView on it.
		ListAdapter adapter = activity instanceof ListActivity ? ((ListActivity) activity).getListAdapter() : null;
		for (int i = 0; i < rows(activity); i++) {
			View row = adapter.getView(i, null, null);
			System.out.println("Row " + i + ": " + text(row, R.id.title_text) + " | " + text(row, R.id.date_text)
					+ " | " + text(row, R.id.status_text));
		}
		System.out.println("Status: " + text(activity.getWindow().getDecorView(), R.id.track_title)
				+ text(activity.getWindow().getDecorView(), R.id.status_text));

		View screen = activity.getWindow().getDecorView();
		// Sized to the laid-out decor view; the PNG quality of 100 makes no difference to a
		// lossless format.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target", activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + png.getAbsolutePath());
	}

	private static int rows(Activity activity) {
		ListAdapter adapter = activity instanceof ListActivity ? ((ListActivity) activity).getListAdapter() : null;
		return adapter != null ? adapter.getCount() : 0;
	}

	private static String text(View view, int id) {
		View found = view.findViewById(id);
		// A missing or non-text view gives an empty string, so screens without one of these ids
		// still print.
		return found instanceof TextView ? ((TextView) found).getText().toString() : "";
	}
}
