/*
 * Robolectric tests that drive the Podcast14394 list activity and its Podcast14394_Episode screen.
 * They check the feed's rows, playback buttons, context and options menus, downloads, sharing, and
 * state saved across restarts. Each test calls launch first, which fills controller and list.
 * openEpisode then starts the episode screen from that list and keeps its controller in
 * episodeController, so a test can later end it. setUp clears the playlist manager's static
 * current playlist before every test, so no in-memory playlist carries over. Many assertions wait
 * with Host.await or Screens.awaitManagerDone, because the manager and cache services finish their
 * work off the test thread.
 */
package com.ralvedex.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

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
import java.util.Collections;

/**
 * Podcast 14394 from its launcher screen: the list, its menus and its episode screen, with the
 * stand-in podcast server and the host playing the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast14394Test {
	/**
	 * Application context, used to resolve file paths under the app's private files directory and
	 * to look up strings for comparison.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Set by launch. It is null until a test calls launch, and tests drive pause, stop, restart
	 * and destroy through it to leave and re-enter the screen.
	 */
	private ActivityController<Podcast14394> controller;
	/**
	 * Set only by openEpisode. It lets a test pause, stop and destroy the episode screen on its
	 * own while the list stays up.
	 */
	private ActivityController<Podcast14394_Episode> episodeController;
	/**
	 * The activity under test, taken from controller. It is replaced on every launch, so after a
	 * relaunch it refers to the new instance.
	 */
	private Podcast14394 list;

	@Before
	public void setUp() throws Exception {
		Screens.setUpDevice();
		// A new process: the manager holds no playlist yet.
		Podcast14394_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		// JUnit runs this even when a test fails, so Host.stopAll is reached after every test.
		Host.stopAll();
	}

	private void launch(int rows) {
		// The readiness predicate passes only once both services are non-null, so tests can call
		// audioService and audioCacheService straight away. rows matches the track count each test
		// expects: 4 from the feed, 2 after savePlaylistWithSlowTrack, 1 for the single undated
		// track.
		controller = Screens.launch(Podcast14394.class, rows, l -> l.audioService != null && l.audioCacheService != null);
		list = controller.get();
	}

	private void savePlaylistWithSlowTrack(SlowServer slow) throws Exception {
		// Writes a playlist under this podcast's playlist id and file name. It must run before
		// launch so the list loads this playlist instead of the feed; contextMenuCancelsADownload
		// and episodeDownloadsWithProgressAndCancels both call it first.
		Screens.savePlaylistWithSlowTrack(app, "Podcast14394/podcast_playlist_499822_495624_14394",
				"Podcast14394_playlist.json", slow);
	}

	private String rowText(int position, int id) {
		return Screens.rowText(list, position, id);
	}

	private void pick(int position, int titleId) throws Exception {
		// Opens the context menu for the row at position and chooses the item whose title has the
		// given string id.
		Screens.pick(list, position, titleId);
	}

	private Podcast14394_Episode openEpisode(int position) {
		// The episode's readiness predicate mirrors launch's, checking the episode screen's own
		// two service fields.
		episodeController = Screens.openEpisode(list, Podcast14394_Episode.class, position,
				e -> e.audioService != null && e.audioCacheService != null);
		return episodeController.get();
	}

	/** Whether the episode's options menu shows the item, as the menu is prepared. */
	private static boolean shows(Podcast14394_Episode episode, int id) {
		// A fresh menu is built on each call, so visibility reflects the episode's state at this
		// moment rather than a menu cached by the activity.
		MenuBuilder menu = new MenuBuilder(episode);
		episode.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu runs after onCreateOptionsMenu, as the platform orders them.
		// Visibility set during prepare would be missed if only create ran.
		episode.onPrepareOptionsMenu(menu);
		// findItem returns null for an id that onCreateOptionsMenu never added, so such an id
		// throws here rather than returning false.
		return menu.findItem(id).isVisible();
	}

	@Test
	public void listShowsThePodcastsTracks() {
		launch(4);
		assertEquals("Garden Talk", list.getActionBar().getTitle());
		assertEquals("Welcome to Garden Talk", rowText(0, R.id.title_text));
		assertEquals("Garden Talk: extra", rowText(1, R.id.title_text));
		assertEquals("Garden Talk, episode 2", rowText(2, R.id.title_text));
		// Row 3 is checked by its date column rather than its title, covering the date text.
		assertEquals("Dec 1, 2026", rowText(3, R.id.date_text));
	}

	@Test
	public void refreshSavesTheFeedAndALaterStartLoadsIt() throws Exception {
		launch(4);
		// The start's own expansion is saved first; the refresh must write the file again.
		Screens.awaitManagerDone(Podcast14394_PlaylistManager.class,
				() -> Podcast14394_PlaylistManager.readStoredStatus(list) == PlaylistStatus.SAVED);
		// getFileStreamPath resolves the name inside the app's private files directory, the same
		// place the manager writes the playlist.
		File saved = app.getFileStreamPath("Podcast14394_playlist.json");
		// The status was already SAVED from the start's own save. Deleting the file lets the next
		// wait prove, through saved.exists(), that the refresh wrote it again.
		assertTrue(saved.delete());
		shadowOf(list).clickMenuItem(R.id.refresh);
		Screens.awaitManagerDone(Podcast14394_PlaylistManager.class,
				() -> Podcast14394_PlaylistManager.readStoredStatus(list) == PlaylistStatus.SAVED && saved.exists());
		controller.pause().stop().destroy();
		// The stop saves again: the manager ends once that save is written.
		Screens.awaitManagerDone(Podcast14394_PlaylistManager.class,
				() -> Podcast14394_PlaylistManager.readStoredStatus(list) == PlaylistStatus.SAVED);
		// The playlist file is edited only after every save has finished, so no later save can
		// overwrite the edit.
		Host.stopAll();
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// In the feed, row 3 is titled "Garden Talk, episode 1". After this edit, row 3 can show
		// "Saved episode" only if the next start reads the file rather than the feed.
		Files.write(saved.toPath(), json.replace("Garden Talk, episode 1", "Saved episode").getBytes(StandardCharsets.UTF_8));

		// Clearing the static playlist mimics a new process. Without it, launch would reuse the
		// in-memory playlist and never read the edited file.
		Podcast14394_PlaylistManager.setCurrentPlaylist(null);
		launch(4);
		assertEquals("Saved episode", rowText(3, R.id.title_text));
	}

	@Test
	public void aRestartReloadsTheSavedList() throws Exception {
		launch(4);
		// The controller is stopped but not destroyed, so restart() below brings back the same
		// activity instance.
		controller.pause().stop();
		// The stop saves the list: the manager ends once it is written.
		Screens.awaitManagerDone(Podcast14394_PlaylistManager.class,
				() -> Podcast14394_PlaylistManager.readStoredStatus(list) == PlaylistStatus.SAVED);
		File saved = app.getFileStreamPath("Podcast14394_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("Garden Talk, episode 1", "Saved episode").getBytes(StandardCharsets.UTF_8));

		controller.restart().resume();
		// The reload after restart completes asynchronously, so the test waits up to 10000 ms for
		// the new title before checking the row view.
		Host.await(() -> "Saved episode".equals(list.playlist.getItem(3).getTitle()), 10000);
		assertEquals("Saved episode", rowText(3, R.id.title_text));
	}

	@Test
	public void aRowOpensItsEpisodeScreen() {
		launch(4);
		// The click passes position 2 and id 2. The started intent's TRACK_INDEX must carry that
		// position, checked just below.
		list.getListView().performItemClick(null, 2, 2);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast14394_Episode.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
		// Identity, not equality: the manager's static current playlist must be the very object
		// the list holds.
		assertTrue(Podcast14394_PlaylistManager.getCurrentPlaylist() == list.playlist);
	}

	@Test
	public void listButtonsPlayPauseStopMoveAndRepeat() {
		launch(4);
		list.findViewById(R.id.play).performClick();
		// Host.idle after each click lets the work queued by the button run before the next
		// assertion.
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
		// prev from index 1 returns to track 0, whose URI is welcome.wav.
		assertEquals("welcome.wav", list.audioService.getCurrentItem().getUri());
		list.findViewById(R.id.stop).performClick();
		Host.idle();
		assertTrue(list.audioService.isStopped());
		// The repeat box cycles through three states. Presses give ONE_TRACK, then ALL_TRACKS,
		// then OFF again, which also shows the playlist starts in OFF.
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());
	}

	@Test
	public void contextMenuPlaysPausesRewindsStopsAndStreams() throws Exception {
		launch(4);
		pick(0, R.string.audio_context_menu_play);
		assertTrue(list.audioService.isPlaying());
		// Playing for 1500 ms moves the position past zero, so the later rewind to 0 is a real
		// change.
		Screens.playFor(1500);
		pick(0, R.string.audio_context_menu_pause);
		assertTrue(list.audioService.isPaused());
		pick(0, R.string.audio_context_menu_rewind);
		assertEquals(0, list.audioService.getPosition());
		// After rewind, the cache's stored code for welcome.wav is 0 too. The episode test shows
		// the same code following a 2000 ms seek, so the saved position tracks the player.
		assertEquals(0, list.audioCacheService.getItemCode("welcome.wav"));
		pick(0, R.string.audio_context_menu_stop);
		assertTrue(list.audioService.isStopped());

		// Row 2 is streamed while the player is stopped; the service's track index and the row's
		// status must both follow it.
		pick(2, R.string.audio_context_menu_stream);
		assertTrue(list.audioService.isStreaming());
		assertEquals(2, list.audioService.getTrackIndex());
		assertEquals(app.getString(R.string.playlist_row_playing), rowText(2, R.id.status_text));
	}

	@Test
	public void contextMenuDownloadsPlaysAndDeletes() throws Exception {
		launch(4);
		// The URI is read before downloading because the cache service is queried by URI
		// throughout.
		String extra = list.playlist.getUriAt(1);
		pick(1, R.string.audio_context_menu_download);
		Host.await(() -> list.audioCacheService.isCached(extra), 10000);
		assertEquals(app.getString(R.string.cache_status_downloaded), rowText(1, R.id.status_text));
		pick(1, R.string.audio_context_menu_delete);
		Host.await(() -> !list.audioCacheService.isCached(extra), 10000);
		// getFilePath still yields the path after deletion, which lets the test check that the
		// file itself is gone.
		assertFalse(new File(list.audioCacheService.getFilePath(extra)).exists());
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

		String episode = list.playlist.getUriAt(3);
		pick(3, R.string.audio_context_menu_download_and_play);
		// The wait needs both conditions, because playback of row 3 starts only after its download
		// has finished.
		Host.await(() -> list.audioService.isPlaying() && list.audioService.getTrackIndex() == 3, 10000);
		assertTrue(list.audioCacheService.isCached(episode));
		assertTrue(list.audioService.isPlayingLocal());
	}

	@Test
	public void contextMenuCancelsADownload() throws Exception {
		// try-with-resources closes the SlowServer even if an assertion fails.
		try (SlowServer slow = new SlowServer()) {
			savePlaylistWithSlowTrack(slow);
			launch(2);
			pick(1, R.string.audio_context_menu_download);
			// Cancel is sent only once the status reads DOWNLOADING, so the test covers cancelling
			// a transfer already in progress.
			Host.await(() -> list.audioCacheService.getStatus(slow.url("long.wav")) == CacheStatus.DOWNLOADING, 10000);
			pick(1, R.string.audio_context_menu_cancel_download);
			Host.await(() -> list.audioCacheService.getStatus(slow.url("long.wav")) == CacheStatus.CANCELLED, 10000);
			assertFalse(list.audioCacheService.isCached(slow.url("long.wav")));
		}
	}

	@Test
	public void contextMenuSharesATrack() throws Exception {
		launch(4);
		pick(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The share text is passed as the failure message, so a mismatch prints the whole text.
		// The prefix shows the format: title, then podcast name, artist and date in parentheses.
		assertTrue(text, text.startsWith("Listening to Garden Talk, episode 2 (Garden Talk, The Garden Talk team, Dec 8"));
		assertTrue(text, text.endsWith("http://localhost:8642/podcast14394/episode2.wav"));
	}

	@Test
	public void aDateThatDoesNotParseIsLeftOutOfTheShareText() throws Exception {
		// The date string here cannot be parsed as a date, which is the case under test.
		AudioItem undated = new AudioItem("http://localhost:8642/podcast14394/episode2.wav", "Later", null,
				TrackType.REMOTE, "Someone", null, "some day", 0);
		Playlist saved = new PlaylistBuilder("Podcast14394/podcast_playlist_499822_495624_14394", null)
				.addTracks(Collections.singletonList(undated)).build();
		// Saved under the same file name the list loads, so launch(1) shows this single track
		// instead of the feed.
		new PlaylistFile(saved).save(app, "Podcast14394_playlist.json");
		launch(1);
		pick(0, R.string.audio_context_menu_share);
		// With the date left out, only the artist stays inside the parentheses, and the podcast
		// name goes as well.
		assertEquals("Listening to Later (Someone) http://localhost:8642/podcast14394/episode2.wav",
				shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuGoesToTheTrackRepeatsStopsAndOpensPreferencesAndAbout() {
		launch(4);
		// Before anything has played there is no current track, so the menu item shows a toast
		// instead of opening a screen.
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());
		// Choosing a repeat mode also stores its enum name in shared preferences under
		// REPEAT_MODE; mode 0 is private access.
		assertEquals("ALL_TRACKS", list.getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());

		list.findViewById(R.id.play).performClick();
		Host.idle();
		list.findViewById(R.id.next).performClick();
		Host.idle();
		// Play starts index 0 and next moves to 1, so the episode intent below must carry
		// TRACK_INDEX 1.
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast14394_Episode.class.getName(), episode.getComponent().getClassName());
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
		launch(4);
		Podcast14394_Episode episode = openEpisode(2);
		assertEquals("Garden Talk, episode 2", Screens.text(episode, R.id.title_text));
		// Position 2 is shown one-based: 2 + 1 = 3, out of 4 tracks.
		assertEquals("3 of 4", Screens.text(episode, R.id.track_text));
		assertEquals("Episode 2 of Garden Talk.", Screens.text(episode, R.id.description_text));
		assertFalse(Screens.text(episode, R.id.date_text).isEmpty());
		// The total time is shown as minutes and seconds.
		assertEquals("0:03", Screens.text(episode, R.id.time_total));
		assertEquals("Garden Talk", episode.getActionBar().getTitle());
	}

	@Test
	public void episodePlaysPausesSeeksRewindsAndStops() {
		launch(4);
		Podcast14394_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		Host.idle();
		assertTrue(episode.audioService.isPlaying());
		// Playing swaps the buttons: pause becomes visible and play is removed from layout with
		// GONE.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		Screens.seek(episode, 2000);
		// Only at least 2000 is checked, because playback keeps advancing after the seek.
		assertTrue(episode.audioService.getPosition() >= 2000);
		// The cache keeps the exact seek target for welcome.wav, 2000, independent of how far
		// playback has since moved.
		assertEquals(2000, episode.audioCacheService.getItemCode("welcome.wav"));

		episode.findViewById(R.id.pause).performClick();
		Host.idle();
		assertTrue(episode.audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(app.getString(R.string.cache_status_paused), Screens.text(episode, R.id.status_text));

		// Its options menu rewinds and stops the player.
		shadowOf(episode).clickMenuItem(R.id.rewind);
		Host.idle();
		assertEquals(0, episode.audioService.getPosition());
		assertEquals(0, episode.audioCacheService.getItemCode("welcome.wav"));
		assertEquals("0:00", Screens.text(episode, R.id.time_current));
		shadowOf(episode).clickMenuItem(R.id.stop);
		Host.idle();
		assertTrue(episode.audioService.isStopped());
		shadowOf(episode).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void episodeDownloadsWithProgressAndCancels() throws Exception {
		try (SlowServer slow = new SlowServer()) {
			savePlaylistWithSlowTrack(slow);
			launch(2);
			Podcast14394_Episode episode = openEpisode(1);
			shadowOf(episode).clickMenuItem(R.id.download);
			Host.await(() -> Screens.text(episode, R.id.status_text).startsWith("Downloading "), 10000);
			// The status ends with the slow track's total size once the download is under way.
			assertTrue(Screens.text(episode, R.id.status_text).endsWith(" of 1.05 MB"));
			assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
			assertEquals(1024, episode.downloadProgress.getMax());
			// While a download runs, the options menu offers a cancel item.
			assertTrue(shows(episode, R.id.cancel_download));

			shadowOf(episode).clickMenuItem(R.id.cancel_download);
			Host.await(() -> Screens.text(episode, R.id.status_text).equals(app.getString(R.string.cache_status_cancelled)), 10000);
			assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
			assertFalse(episode.audioCacheService.isCached(slow.url("long.wav")));
		}
	}

	@Test
	public void episodeDownloadsAndDeletes() {
		launch(4);
		Podcast14394_Episode episode = openEpisode(3);
		// Before any download there is nothing to delete, so the delete item is hidden.
		assertFalse(shows(episode, R.id.delete));
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.await(() -> episode.audioCacheService.isCached(episode.getCurrentUri()), 10000);
		// isCached turns true before the status view is updated; idling lets that posted update
		// run before the text check.
		Host.idle();
		assertEquals(app.getString(R.string.cache_status_downloaded), Screens.text(episode, R.id.status_text));
		// A downloaded episode offers delete instead of download.
		assertTrue(shows(episode, R.id.delete));
		assertFalse(shows(episode, R.id.download));

		shadowOf(episode).clickMenuItem(R.id.delete);
		Host.await(() -> Screens.text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)), 10000);
		assertFalse(episode.audioCacheService.isCached(episode.getCurrentUri()));
		// The deleted message is temporary. After 5000 ms of play time the status text has cleared
		// to empty.
		Screens.playFor(5000);
		assertEquals("", Screens.text(episode, R.id.status_text));
	}

	@Test
	public void episodeContextMenuStreamsPausesStopsDownloadsPlaysDeletesAndDownloadsAndPlays() throws Exception {
		launch(4);
		Podcast14394_Episode episode = openEpisode(1);
		View play = episode.findViewById(R.id.play);
		// On the episode screen the context menu opens on the play button view, not on a list row.
		Screens.pick(episode, play, R.string.audio_context_menu_stream);
		assertTrue(episode.audioService.isStreaming());
		assertEquals(1, episode.audioService.getTrackIndex());
		Screens.pick(episode, play, R.string.audio_context_menu_pause);
		assertTrue(episode.audioService.isPaused());
		Screens.pick(episode, play, R.string.audio_context_menu_stop);
		assertTrue(episode.audioService.isStopped());

		Screens.pick(episode, play, R.string.audio_context_menu_download);
		Host.await(() -> episode.audioCacheService.isCached(episode.getCurrentUri()), 10000);
		Screens.pick(episode, play, R.string.audio_context_menu_play);
		assertTrue(episode.audioService.isPlayingLocal());
		Screens.playFor(1500);
		Screens.pick(episode, play, R.string.audio_context_menu_rewind);
		assertEquals(0, episode.audioService.getPosition());
		Screens.pick(episode, play, R.string.audio_context_menu_stop);
		Screens.pick(episode, play, R.string.audio_context_menu_delete);
		Host.await(() -> !episode.audioCacheService.isCached(episode.getCurrentUri()), 10000);

		// With the list stopped under it, the episode's own receiver plays the downloaded track.
		controller.pause().stop();
		// Stopping the list stops playback, so the episode's download-and-play starts from a
		// stopped player.
		assertTrue(episode.audioService.isStopped());
		Screens.pick(episode, play, R.string.audio_context_menu_download_and_play);
		Host.await(() -> episode.audioService.isPlayingLocal(), 10000);
		assertTrue(episode.audioCacheService.isCached(episode.getCurrentUri()));
		// The episode plays its own track, index 1, not the list's current track.
		assertEquals(1, episode.audioService.getTrackIndex());
	}

	@Test
	public void episodeGoesToTheCurrentTrack() {
		launch(4);
		list.findViewById(R.id.play).performClick();
		Host.idle();
		Podcast14394_Episode episode = openEpisode(2);
		// With the list playing track 0, the episode's options menu offers goto_current_track.
		assertTrue(shows(episode, R.id.goto_current_track));
		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		Host.idle();
		// Going to the current track switches the episode screen from track 2 to track 0, so the
		// title and the "1 of 4" text change together.
		assertEquals("Welcome to Garden Talk", Screens.text(episode, R.id.title_text));
		assertEquals("1 of 4", Screens.text(episode, R.id.track_text));
	}

	@Test
	public void downloadAndSavedPositionComeBackAfterARestart() {
		launch(4);
		Podcast14394_Episode episode = openEpisode(3);
		String uri = episode.getCurrentUri();
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.await(() -> episode.audioCacheService.isCached(uri), 10000);
		// The seek to 1200 ms is the position expected to come back after the restart.
		Screens.seek(episode, 1200);
		// Leaving the episode saves the cache.
		episodeController.pause().stop().destroy();
		// The cache file is written asynchronously after the episode is destroyed, so the test
		// waits for it to exist before tearing down the list.
		Host.await(() -> app.getFileStreamPath("Podcast14394_cache.dat").exists(), 10000);
		controller.pause().stop().destroy();
		Host.stopAll();

		Podcast14394_PlaylistManager.setCurrentPlaylist(null);
		launch(4);
		// The new list's cache service reloads the saved cache asynchronously, hence the wait for
		// isCached.
		Host.await(() -> list.audioCacheService.isCached(uri), 10000);
		Podcast14394_Episode again = openEpisode(3);
		Host.idle();
		assertEquals(app.getString(R.string.cache_status_downloaded), Screens.text(again, R.id.status_text));
		// The seek bar comes back at the saved 1200, and 1200 ms shows as "0:01" because the
		// display keeps whole seconds.
		assertEquals(1200, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:01", Screens.text(again, R.id.time_current));
	}
}
