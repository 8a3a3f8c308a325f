package com.ralvedex.maha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** What the podcast screen tests do the same way for every podcast: start, pick, open, read. */
final class Screens {
	private Screens() {
	}

	/** The device: mounted storage, every track decodes as 3 s of audio, the podcast server up. */
	static void setUpDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		PodcastServer.start();
	}

	/**
	 * Starts a list screen as the launcher does and waits for its rows, its services and its
	 * cache's LOADED, as a user sees the statuses before picking an item.
	 */
	static <T extends ListActivity> ActivityController<T> launch(Class<T> screen, int rows, Predicate<T> bound) {
		Context app = RuntimeEnvironment.getApplication();
		Broadcasts cache = Broadcasts.listen(app, "com.ralvedex.maha.AudioCache.broadcast.LOADED");
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
		T list = controller.get();
		Host.await(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == rows && bound.test(list)
				&& cache.find("com.ralvedex.maha.AudioCache.broadcast.LOADED", "com.ralvedex.maha.extra.FILENAME",
						screen.getSimpleName() + "_cache.dat") != null, 10000);
		app.unregisterReceiver(cache);
		return controller;
	}

	/** Opens the episode screen as a tap on the row does and waits for its services. */
	static <E extends Activity> ActivityController<E> openEpisode(ListActivity list, Class<E> screen, int position,
			Predicate<E> bound) {
		list.getListView().performItemClick(null, position, position);
		Intent started = shadowOf(list).getNextStartedActivity();
		ActivityController<E> controller = Robolectric.buildActivity(screen, started).setup();
		Host.await(() -> bound.test(controller.get()), 10000);
		return controller;
	}

	/**
	 * Waits until the playlist manager has handled every request and the list is saved, so that
	 * ending the services cuts no expansion or save short.
	 */
	static void awaitManagerDone(Class<? extends Service> manager, BooleanSupplier saved) {
		Host.await(() -> Host.service(manager) == null && saved.getAsBoolean(), 10000);
	}

	/** A saved playlist whose second track comes from a slow host, as an earlier run left it. */
	static void savePlaylistWithSlowTrack(Context context, String folder, String fileName, SlowServer slow)
			throws Exception {
		Playlist saved = new PlaylistBuilder(folder, null)
				.addTracks(new String[] { "welcome.wav", slow.url("long.wav") }, new String[] { "Welcome", "Long" },
						new String[] { "", "" }, new String[] { "ASSET", "REMOTE" })
				.build();
		new PlaylistFile(saved).save(context, fileName);
	}

	static void playFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.idle();
	}

	/** Drags the episode screen's seek bar to that position and lets go, as the user does. */
	static void seek(Activity episode, int millis) {
		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener seeking = shadowOf(bar).getOnSeekBarChangeListener();
		seeking.onStartTrackingTouch(bar);
		bar.setProgress(millis);
		seeking.onStopTrackingTouch(bar);
		Host.idle();
	}

	static String rowText(ListActivity list, int position, int id) {
		View row = list.getListAdapter().getView(position, null, list.getListView());
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The screen's options menu, as the menu key builds and shows it. */
	static Menu optionsMenu(Activity screen) throws Exception {
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(Context.class)
				.newInstance(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The row's context menu, as a long press builds it. */
	static ContextMenu contextMenu(ListActivity list, int position) throws Exception {
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(list);
		list.onCreateContextMenu(menu, list.getListView(), new AdapterView.AdapterContextMenuInfo(null, position, position));
		return menu;
	}

	/** Opens the row's context menu and picks the item with that title. */
	static void pick(ListActivity list, int position, int titleId) throws Exception {
		MenuItem item = find(list, position, titleId);
		if (item == null) {
			throw new AssertionError("no " + list.getString(titleId) + " for row " + position);
		}
		list.onContextItemSelected(item);
		Host.idle();
	}

	/** Opens the context menu of one of the screen's views, as a long press does, and picks the item. */
	static void pick(Activity screen, View view, int titleId) throws Exception {
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		screen.onCreateContextMenu(menu, view, null);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
				screen.onContextItemSelected(menu.getItem(i));
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no " + screen.getString(titleId) + " offered");
	}

	static boolean offers(ListActivity list, int position, int titleId) throws Exception {
		return find(list, position, titleId) != null;
	}

	private static MenuItem find(ListActivity list, int position, int titleId) throws Exception {
		ContextMenu menu = contextMenu(list, position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(list.getString(titleId))) {
				return menu.getItem(i);
			}
		}
		return null;
	}
}
