/*
 * Robolectric tests for Podcast14395, whose track list comes from arrays rather than a feed. They
 * cover the list, its menus, its episode screen, and Podcast14395_PlaylistManager driven directly
 * through a load intent. As in Podcast14394Test, launch fills controller and list, and openEpisode
 * keeps its controller for later teardown. Unlike that test, a saved playlist reaches a running
 * list through loadSavedPlaylist, which launchWithSlowTrack uses after launching. The episode
 * screen here names its cache field audioCache, so episode assertions use that field.
 */
package com.ralvedex.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Podcast 14395, the podcast without a feed, from its launcher screen: the list, its menus, its
 * episode screen and its playlist manager, with the stand-in podcast server and the host playing
 * the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast14395Test {
	/**
	 * One name shared by loadSavedPlaylist, launchWithSlowTrack and the manager test, so the
	 * manager reads back exactly what was saved.
	 */
	private static final String PLAYLIST_FILE = "Podcast14395_playlist.json";
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<Podcast14395> controller;
	private ActivityController<Podcast14395_Episode> episodeController;
	private Podcast14395 list;

	@Before
	public void setUp() throws Exception {
		Screens.setUpDevice();
		// A new process: the manager holds no playlist yet.
		Podcast14395_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		Host.stopAll();
	}

	private void launch(int rows) {
		controller = Screens.launch(Podcast14395.class, rows, l -> l.audioService != null && l.audioCacheService != null);
		list = controller.get();
	}

	/** Asks the manager to load the saved playlist, as the list's own load request does. */
	private void loadSavedPlaylist() {
		// Explicit component intent, so the action is delivered to Podcast14395_PlaylistManager
		// and not to any other receiver.
		Intent load = new Intent("com.ralvedex.maha.Podcast14395.PlaylistManager.action.LOAD", null, app,
				Podcast14395_PlaylistManager.class);
		load.putExtra("com.ralvedex.maha.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The maximum age is given in milliseconds: 86400000 ms is 24 hours.
		load.putExtra("com.ralvedex.maha.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		// The manager handles the request asynchronously, so every caller follows it with a
		// Host.await.
		app.startService(load);
	}

	/** The list with a second track on a slow host, loaded from a saved playlist. */
	private void launchWithSlowTrack(SlowServer slow) throws Exception {
		// Unlike Podcast14394Test, the list is launched before the slow playlist is saved. The
		// load request then pushes the saved playlist in, and the wait for two adapter rows shows
		// it replaced the three array tracks.
		launch(3);
		Screens.savePlaylistWithSlowTrack(app, "Podcast14395/podcast_playlist_499822_495624_14395", PLAYLIST_FILE, slow);
		loadSavedPlaylist();
		Host.await(() -> list.getListAdapter().getCount() == 2, 10000);
	}

	private String rowText(int position, int id) {
		return Screens.rowText(list, position, id);
	}

	private void pick(int position, int titleId) throws Exception {
		Screens.pick(list, position, titleId);
	}

	private Podcast14395_Episode openEpisode(int position) {
		episodeController = Screens.openEpisode(list, Podcast14395_Episode.class, position,
				e -> e.audioService != null && e.audioCache != null);
		return episodeController.get();
	}

	@Test
	public void listShowsThePodcastsTracksWithoutARefresh() throws Exception {
		launch(3);
		assertEquals("Radio Shorts", list.getActionBar().getTitle());
		assertEquals("Welcome to Radio Shorts", rowText(0, R.id.title_text));
		assertEquals("Radio Shorts: extra", rowText(1, R.id.title_text));
		assertEquals("Radio Shorts live", rowText(2, R.id.title_text));
		// No feed: the list is built from its arrays and offers no refresh.
		assertNull(Screens.optionsMenu(list).findItem(R.id.refresh));
	}

	@Test
	public void managerExpandsSavesAndLoadsThePlaylist() throws Exception {
		launch(3);
		// Nothing saved yet: the list has the manager expand the arrays and save them.
		loadSavedPlaylist();
		// The manager's stored status becomes SAVED once it has expanded and written the playlist;
		// the idle that follows lets the list apply the result.
		Host.await(() -> Podcast14395_PlaylistManager.readStoredStatus(list) == PlaylistStatus.SAVED, 10000);
		Host.idle();
		File saved = app.getFileStreamPath(PLAYLIST_FILE);
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("Radio Shorts: extra", "Saved extra").getBytes(StandardCharsets.UTF_8));

		// The second load reads the edited file, so row 1 changes title while the row count stays
		// at 3.
		loadSavedPlaylist();
		Host.await(() -> "Saved extra".equals(rowText(1, R.id.title_text)), 10000);
		assertEquals(3, list.getListAdapter().getCount());
	}

	@Test
	public void aRowOpensItsEpisodeScreen() {
		launch(3);
		list.getListView().performItemClick(null, 1, 1);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast14395_Episode.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("TRACK_INDEX", -1));
		// The same object, not a copy, is held both by the manager's static field and by the list.
		assertTrue(Podcast14395_PlaylistManager.getCurrentPlaylist() == list.playlist);
	}

	@Test
	public void listButtonsPlayPauseStopAndMove() {
		launch(3);
		list.findViewById(R.id.play).performClick();
		Host.idle();
		assertTrue(list.audioService.isPlaying());
		assertEquals(0, list.playlist.getCurrentIndex());
		assertEquals(app.getString(R.string.playlist_row_playing), rowText(0, R.id.status_text));

		list.findViewById(R.id.pause).performClick();
		Host.idle();
		assertTrue(list.audioService.isPaused());
		list.findViewById(R.id.next).performClick();
		Host.idle();
		assertEquals(1, list.playlist.getCurrentIndex());
		assertTrue(list.audioService.isStreaming());
		list.findViewById(R.id.prev).performClick();
		Host.idle();
		assertEquals("welcome.wav", list.audioService.getCurrentItem().getUri());
		list.findViewById(R.id.stop).performClick();
		Host.idle();
		assertTrue(list.audioService.isStopped());
	}

	@Test
	public void contextMenuPlaysPausesRewindsStopsAndStreams() throws Exception {
		launch(3);
		pick(0, R.string.audio_context_menu_play);
		assertTrue(list.audioService.isPlaying());
		Screens.playFor(1500);
		pick(0, R.string.audio_context_menu_pause);
		assertTrue(list.audioService.isPaused());
		pick(0, R.string.audio_context_menu_rewind);
		assertEquals(0, list.audioService.getPosition());
		assertEquals(0, list.audioCacheService.getItemCode("welcome.wav"));
		pick(0, R.string.audio_context_menu_stop);
		assertTrue(list.audioService.isStopped());

		// Row 1 is streamed from a stopped player; the service's track index follows the row
		// chosen.
		pick(1, R.string.audio_context_menu_stream);
		assertTrue(list.audioService.isStreaming());
		assertEquals(1, list.audioService.getTrackIndex());
	}

	@Test
	public void contextMenuDownloadsPlaysAndDeletes() throws Exception {
		launch(3);
		String extra = list.playlist.getUriAt(1);
		pick(1, R.string.audio_context_menu_download);
		Host.await(() -> list.audioCacheService.isCached(extra), 10000);
		assertEquals(app.getString(R.string.cache_status_downloaded), rowText(1, R.id.status_text));
		pick(1, R.string.audio_context_menu_delete);
		Host.await(() -> !list.audioCacheService.isCached(extra), 10000);
		assertFalse(new File(list.audioCacheService.getFilePath(extra)).exists());
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

		// After the delete, the same row downloads again and plays from the local copy, checked
		// with isPlayingLocal.
		pick(1, R.string.audio_context_menu_download_and_play);
		Host.await(() -> list.audioService.isPlaying() && list.audioService.getTrackIndex() == 1, 10000);
		assertTrue(list.audioCacheService.isCached(extra));
		assertTrue(list.audioService.isPlayingLocal());
	}

	@Test
	public void contextMenuCancelsADownload() throws Exception {
		try (SlowServer slow = new SlowServer()) {
			launchWithSlowTrack(slow);
			pick(1, R.string.audio_context_menu_download);
			Host.await(() -> list.audioCacheService.getStatus(slow.url("long.wav")) == CacheStatus.DOWNLOADING, 10000);
			pick(1, R.string.audio_context_menu_cancel_download);
			Host.await(() -> list.audioCacheService.getStatus(slow.url("long.wav")) == CacheStatus.CANCELLED, 10000);
			assertFalse(list.audioCacheService.isCached(slow.url("long.wav")));
		}
	}

	@Test
	public void contextMenuSharesATrack() throws Exception {
		launch(3);
		pick(1, R.string.audio_context_menu_share);
		Intent share = shadowOf(list).getNextStartedActivity();
		// The expected text is the title followed by the URL, without the parenthesised details
		// the feed podcast adds, since the arrays give no artist or date.
		assertEquals("Listening to Radio Shorts: extra http://localhost:8642/podcast14395/extra.wav",
				share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsItems() {
		launch(3);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());
		assertEquals("ALL_TRACKS", list.getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());

		list.findViewById(R.id.play).performClick();
		Host.idle();
		list.findViewById(R.id.next).performClick();
		Host.idle();
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast14395_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.stop);
		Host.idle();
		assertTrue(list.audioService.isStopped());
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(R.id.about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void episodeShowsItsDetails() {
		launch(3);
		Podcast14395_Episode episode = openEpisode(1);
		assertEquals("Radio Shorts: extra", Screens.text(episode, R.id.title_text));
		assertEquals("2 of 3", Screens.text(episode, R.id.track_text));
		assertEquals("An extra episode of Radio Shorts.", Screens.text(episode, R.id.description_text));
		// The arrays give no date and no artist.
		assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Radio Shorts", episode.getActionBar().getTitle());
	}

	@Test
	public void episodePlaysSeeksRewindsAndPauses() {
		launch(3);
		Podcast14395_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		Host.idle();
		assertTrue(episode.audioService.isPlaying());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
		// The total time is checked after playback starts.
		assertEquals("0:03", Screens.text(episode, R.id.time_total));

		Screens.seek(episode, 2000);
		assertTrue(episode.audioService.getPosition() >= 2000);
		// The episode's cache stores the exact seek target, 2000, for welcome.wav.
		assertEquals(2000, episode.audioCache.getItemCode("welcome.wav"));
		shadowOf(episode).clickMenuItem(R.id.rewind);
		Host.idle();
		assertEquals("0:00", Screens.text(episode, R.id.time_current));
		// Rewind resets both the time shown and the cached position to zero.
		assertEquals(0, episode.audioCache.getItemCode("welcome.wav"));

		episode.findViewById(R.id.pause).performClick();
		Host.idle();
		assertTrue(episode.audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(app.getString(R.string.cache_status_paused), Screens.text(episode, R.id.status_text));
	}

	@Test
	public void episodeContextMenuDownloadsAndPlaysPausesStopsAndDeletes() throws Exception {
		launch(3);
		Podcast14395_Episode episode = openEpisode(1);
		String uri = episode.getCurrentUri();
		// Here the context menu opens on the buttons container rather than on the play button as
		// in Podcast14394Test.
		View buttons = episode.findViewById(R.id.buttons);
		Screens.pick(episode, buttons, R.string.audio_context_menu_download_and_play);
		// The wait needs both conditions, because playback from the local copy begins only after
		// the download completes.
		Host.await(() -> episode.audioService.isPlaying() && episode.audioService.isPlayingLocal(), 10000);
		assertTrue(episode.audioCache.isCached(uri));
		Screens.pick(episode, buttons, R.string.audio_context_menu_pause);
		assertTrue(episode.audioService.isPaused());
		Screens.pick(episode, buttons, R.string.audio_context_menu_stop);
		assertTrue(episode.audioService.isStopped());
		Screens.pick(episode, buttons, R.string.audio_context_menu_delete);
		Host.await(() -> !episode.audioCache.isCached(uri), 10000);
	}

	@Test
	public void episodeDownloadsWithProgressAndCancels() throws Exception {
		try (SlowServer slow = new SlowServer()) {
			launchWithSlowTrack(slow);
			Podcast14395_Episode episode = openEpisode(1);
			shadowOf(episode).clickMenuItem(R.id.download);
			Host.await(() -> Screens.text(episode, R.id.status_text).startsWith("Downloading "), 10000);
			assertTrue(Screens.text(episode, R.id.status_text).endsWith(" of 1.05 MB"));
			assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
			// The progress bar's maximum is 1024 here, as in Podcast14394Test.
			assertEquals(1024, episode.downloadProgress.getMax());

			shadowOf(episode).clickMenuItem(R.id.cancel_download);
			Host.await(() -> Screens.text(episode, R.id.status_text).equals(app.getString(R.string.cache_status_cancelled)), 10000);
			assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
			assertFalse(episode.audioCache.isCached(slow.url("long.wav")));
		}
	}

	@Test
	public void episodeDownloadsAndDeletes() throws Exception {
		launch(3);
		Podcast14395_Episode episode = openEpisode(1);
		String uri = episode.getCurrentUri();
		shadowOf(episode).clickMenuItem(R.id.download);
		// Once isCached is true, the idle lets the posted status update run before the text is
		// checked.
		Host.await(() -> episode.audioCache.isCached(uri), 10000);
		Host.idle();
		assertEquals(app.getString(R.string.cache_status_downloaded), Screens.text(episode, R.id.status_text));
		// A downloaded episode offers Delete.
		assertTrue(Screens.optionsMenu(episode).findItem(R.id.delete).isVisible());

		shadowOf(episode).clickMenuItem(R.id.delete);
		Host.await(() -> Screens.text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)), 10000);
		assertFalse(episode.audioCache.isCached(uri));
		// After 5000 ms the temporary deleted message has cleared to empty.
		Screens.playFor(5000);
		assertEquals("", Screens.text(episode, R.id.status_text));
	}

	@Test
	public void episodeGoesToTheCurrentTrack() {
		launch(3);
		list.findViewById(R.id.play).performClick();
		Host.idle();
		Podcast14395_Episode episode = openEpisode(2);
		// The list plays track 0, so going to the current track moves the episode from track 2 (3
		// of 3) to "1 of 3".
		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		Host.idle();
		assertEquals("Welcome to Radio Shorts", Screens.text(episode, R.id.title_text));
		assertEquals("1 of 3", Screens.text(episode, R.id.track_text));
	}

	@Test
	public void downloadAndSavedPositionComeBackAfterARestart() throws Exception {
		launch(3);
		Podcast14395_Episode episode = openEpisode(1);
		String uri = episode.getCurrentUri();
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.await(() -> episode.audioCache.isCached(uri), 10000);
		// The track is played and paused before the seek, so the seek is made on a paused player.
		episode.findViewById(R.id.play).performClick();
		Host.await(() -> episode.audioService.isPlaying(), 10000);
		episode.findViewById(R.id.pause).performClick();
		Host.idle();
		Screens.seek(episode, 1200);
		// Leaving the episode saves the cache.
		episodeController.pause().stop().destroy();
		// The cache file appears asynchronously after the episode is destroyed; the wait keeps
		// teardown from starting before it is written.
		Host.await(() -> app.getFileStreamPath("Podcast14395_cache.dat").exists(), 10000);
		controller.pause().stop().destroy();
		Host.stopAll();

		Podcast14395_PlaylistManager.setCurrentPlaylist(null);
		launch(3);
		Host.await(() -> list.audioCacheService.isCached(uri), 10000);
		// Delete is offered on row 1's context menu only if the reloaded cache still holds the
		// downloaded file.
		assertTrue(Screens.offers(list, 1, R.string.audio_context_menu_delete));
		Podcast14395_Episode again = openEpisode(1);
		Host.idle();
		assertEquals(1200, again.audioCache.getItemCode(uri));
		// The cached position 1200 ms shows as "0:01" because the display keeps whole seconds.
		assertEquals("0:01", Screens.text(again, R.id.time_current));
	}
}
