/*
 * Drives the Podcast14393 list screen and its Podcast14393_Episode screen under Robolectric,
 * checking row text, playback buttons, context and options menus, downloads, sharing, and what
 * comes back after a restart. Each test starts from Screens.setUpDevice with a null current
 * playlist in Podcast14393_PlaylistManager, and ends with Host.stopAll. The launch and openEpisode
 * helpers store the controllers and the list, and the other helpers and assertions read those same
 * instances, so launch must run before any of them. Restart tests let the manager write its files,
 * clear its playlist, and launch again, so the new screen has to read those files back.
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Podcast 14393 from its launcher screen: the list, its menus and its episode screen, with the
 * stand-in podcast server and the host playing the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast14393Test {
	/**
	 * Application context used for file paths, shared preferences and string lookups in the
	 * assertions.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so tests can drive the list through pause, stop, restart and destroy.
	 */
	private ActivityController<Podcast14393> controller;
	/**
	 * Set by openEpisode or by a direct build, so a test can destroy the episode screen or send it
	 * a new intent.
	 */
	private ActivityController<Podcast14393_Episode> episodeController;
	/**
	 * Read by rowText, pick and awaitManagerDone, so each of them needs launch to have run first.
	 */
	private Podcast14393 list;

	@Before
	public void setUp() throws Exception {
		Screens.setUpDevice();
		// A new process: the manager holds no playlist yet.
		Podcast14393_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		// JUnit runs this after every test, failed ones too.
		Host.stopAll();
	}

	private void launch(int rows) {
		// Passes the row count with a check that both services on the list are non-null. Tests use
		// 4 for the normal feed and 2 after savePlaylistWithSlowTrack has saved a shorter
		// playlist.
		controller = Screens.launch(Podcast14393.class, rows, l -> l.audioService != null && l.audioCacheService != null);
		list = controller.get();
	}

	private void savePlaylistWithSlowTrack(SlowServer slow) throws Exception {
		// Saves a playlist under this key and file name that holds a track served by the given
		// slow server. It is the same file name that renameSavedEpisode edits and the refresh test
		// deletes.
		Screens.savePlaylistWithSlowTrack(app, "Podcast14393/podcast_playlist_499822_495624_14393",
				"Podcast14393_playlist.json", slow);
	}

	private String rowText(int position, int id) {
		return Screens.rowText(list, position, id);
	}

	private void pick(int position, int titleId) throws Exception {
		Screens.pick(list, position, titleId);
	}

	private Podcast14393_Episode openEpisode(int position) {
		// The episode screen is ready once both its audioService and audioCache are non-null.
		episodeController = Screens.openEpisode(list, Podcast14393_Episode.class, position,
				e -> e.audioService != null && e.audioCache != null);
		return episodeController.get();
	}

	private void awaitManagerDone() {
		// Polls until the manager reports SAVED for this list. Tests call it before deleting or
		// editing the JSON file, so a pending write cannot overwrite the edit.
		Screens.awaitManagerDone(Podcast14393_PlaylistManager.class,
				() -> Podcast14393_PlaylistManager.getStatus(list) == PlaylistStatus.SAVED);
	}

	private void renameSavedEpisode() throws Exception {
		File saved = app.getFileStreamPath("Podcast14393_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Changes every "City Sounds, episode 1" in the saved JSON to "Saved episode". A screen
		// that shows "Saved episode" at row 3 must have read the file, because the feed never has
		// that title.
		Files.write(saved.toPath(), json.replace("City Sounds, episode 1", "Saved episode").getBytes(StandardCharsets.UTF_8));
	}

	private boolean menuShows(Podcast14393_Episode episode, int id) throws Exception {
		// The options menu comes from Screens.optionsMenu, so visibility reflects the item state
		// the episode sets when the menu is prepared.
		return Screens.optionsMenu(episode).findItem(id).isVisible();
	}

	@Test
	public void listShowsThePodcastsTracks() {
		launch(4);
		// The feed's rows run 0 "Welcome to City Sounds", 1 "City Sounds: extra", 2 "City Sounds,
		// episode 2", and 3 episode 1, dated Dec 1, 2026.
		assertEquals("City Sounds", list.getActionBar().getTitle());
		assertEquals("Welcome to City Sounds", rowText(0, R.id.title_text));
		assertEquals("City Sounds: extra", rowText(1, R.id.title_text));
		assertEquals("City Sounds, episode 2", rowText(2, R.id.title_text));
		assertEquals("Dec 1, 2026", rowText(3, R.id.date_text));
	}

	@Test
	public void refreshSavesTheFeedAndALaterStartLoadsIt() throws Exception {
		launch(4);
		// The start's own expansion is saved first; the refresh must write the file again.
		awaitManagerDone();
		File saved = app.getFileStreamPath("Podcast14393_playlist.json");
		// The delete must succeed, which proves the start wrote the file. Later, exists() can only
		// be true if the refresh wrote it again.
		assertTrue(saved.delete());
		shadowOf(list).clickMenuItem(R.id.refresh);
		Host.await(saved::exists, 10000);
		awaitManagerDone();
		// Destroying can trigger one more save, so the test waits again before stopping the host
		// and editing the file.
		controller.pause().stop().destroy();
		awaitManagerDone();
		Host.stopAll();
		renameSavedEpisode();

		// Clearing the manager keeps the new launch from reusing the in-memory playlist, so row 3
		// must come from the edited file.
		Podcast14393_PlaylistManager.setCurrentPlaylist(null);
		launch(4);
		assertEquals("Saved episode", rowText(3, R.id.title_text));
	}

	@Test
	public void aRestartReloadsTheSavedList() throws Exception {
		launch(4);
		// Stops without destroying, so restart().resume() below brings back the same activity
		// instance.
		controller.pause().stop();
		awaitManagerDone();
		renameSavedEpisode();
		controller.restart().resume();
		// A restart reloads the saved list: row 3 changes from episode 1 to "Saved episode" within
		// 10000 ms.
		Host.await(() -> rowText(3, R.id.title_text).equals("Saved episode"), 10000);
	}

	@Test
	public void aRowOpensItsEpisodeScreen() {
		launch(4);
		// Clicks position 2 with id 2. The started intent must carry TRACK_INDEX 2, and the
		// default of -1 would show the extra was missing.
		list.getListView().performItemClick(null, 2, 2);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast14393_Episode.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
		// Compares with ==, so the manager must hold the list's own playlist object, not a copy.
		assertTrue(Podcast14393_PlaylistManager.getCurrentPlaylist() == list.playlist);
	}

	@Test
	public void listButtonsPlayPauseStopAndMove() {
		launch(4);
		// Host.idle follows each click so the service has acted before it is checked.
		list.findViewById(R.id.play).performClick();
		Host.idle();
		assertTrue(list.audioService.isPlaying());
		assertEquals(app.getString(R.string.playlist_row_playing), rowText(0, R.id.status_text));
		list.findViewById(R.id.pause).performClick();
		Host.idle();
		assertTrue(list.audioService.isPaused());
		// From track 0, next moves the playlist to index 1 and streams it. Prev below returns to
		// track 0, welcome.wav.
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
		launch(4);
		pick(0, R.string.audio_context_menu_play);
		assertTrue(list.audioService.isPlaying());
		// Lets playback move past 0, so the rewind below really resets something.
		Screens.playFor(1500);
		pick(0, R.string.audio_context_menu_pause);
		assertTrue(list.audioService.isPaused());
		pick(0, R.string.audio_context_menu_rewind);
		assertEquals(0, list.audioService.getPosition());
		// For welcome.wav, getItemCode follows the play position: 0 after a rewind here, and 2000
		// after a 2000 ms seek in episodePlaysPausesAndSeeks.
		assertEquals(0, list.audioCacheService.getItemCode("welcome.wav"));
		pick(0, R.string.audio_context_menu_stop);
		assertTrue(list.audioService.isStopped());

		// Streaming row 2 makes 2 the service's track index.
		pick(2, R.string.audio_context_menu_stream);
		assertTrue(list.audioService.isStreaming());
		assertEquals(2, list.audioService.getTrackIndex());
	}

	@Test
	public void contextMenuDownloadsPlaysAndDeletes() throws Exception {
		launch(4);
		// The URI is read once so the download, delete and file checks all use the same key.
		String extra = list.playlist.getUriAt(1);
		pick(1, R.string.audio_context_menu_download);
		Host.await(() -> list.audioCacheService.isCached(extra), 10000);
		assertEquals(app.getString(R.string.cache_status_downloaded), rowText(1, R.id.status_text));
		pick(1, R.string.audio_context_menu_delete);
		Host.await(() -> !list.audioCacheService.isCached(extra), 10000);
		assertFalse(new File(list.audioCacheService.getFilePath(extra)).exists());
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

		// Download-and-play on row 3 counts only when track 3 is playing from the local copy.
		pick(3, R.string.audio_context_menu_download_and_play);
		Host.await(() -> list.audioService.isPlaying() && list.audioService.getTrackIndex() == 3, 10000);
		assertTrue(list.audioService.isPlayingLocal());
	}

	@Test
	public void contextMenuCancelsADownload() throws Exception {
		// try-with-resources closes the slow server even when an assertion fails.
		try (SlowServer slow = new SlowServer()) {
			savePlaylistWithSlowTrack(slow);
			launch(2);
			pick(1, R.string.audio_context_menu_download);
			// Waits until the download is under way, so the cancel hits a running download and not
			// a finished one.
			Host.await(() -> list.audioCacheService.getStatus(slow.url("long.wav")) == CacheStatus.DOWNLOADING, 10000);
			pick(1, R.string.audio_context_menu_cancel_download);
			Host.await(() -> list.audioCacheService.getStatus(slow.url("long.wav")) == CacheStatus.CANCELLED, 10000);
			assertFalse(list.audioCacheService.isCached(slow.url("long.wav")));
		}
	}

	/** A feed episode's share text carries its date's year, which DateParser can't read alone. */
	@Test
	public void contextMenuSharesATrack() throws Exception {
		launch(4);
		pick(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The text is the failure message, so a mismatch prints the whole share line. Row 2 must
		// read "Listening to City Sounds, episode 2 (<date>, 2026) <url>".
		assertTrue(text, text.startsWith("Listening to City Sounds, episode 2 ("));
		assertTrue(text, text.endsWith(", 2026) http://localhost:8642/podcast14393/episode2.wav"));
	}

	@Test
	public void optionsMenuSetsRepeatGoesToTheCurrentTrackStopsAndOpensPreferencesAndAbout() {
		launch(4);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		// With nothing played yet there is no current track, so a toast appears and no screen
		// opens.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());
		// The repeat mode is stored by enum name under REPEAT_MODE in the
		// "com.ralvedex.maha.SoundBoardActivity" preferences.
		assertEquals("ALL_TRACKS", list.getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());

		list.findViewById(R.id.play).performClick();
		Host.idle();
		// Play starts track 0 and next makes track 1 current, so going to the current track must
		// open the episode with TRACK_INDEX 1.
		list.findViewById(R.id.next).performClick();
		Host.idle();
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast14393_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.stop);
		Host.idle();
		assertTrue(list.audioService.isStopped());
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(R.id.about);
		// The about item opens a dialog, not an activity.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void episodeShowsItsDetails() {
		launch(4);
		Podcast14393_Episode episode = openEpisode(2);
		assertEquals("City Sounds, episode 2", Screens.text(episode, R.id.title_text));
		// Position 2 is shown one-based out of the four rows: "3 of 4".
		assertEquals("3 of 4", Screens.text(episode, R.id.track_text));
		assertEquals("Episode 2 of City Sounds.", Screens.text(episode, R.id.description_text));
		assertFalse(Screens.text(episode, R.id.date_text).isEmpty());
		// The total time shows as minutes:seconds.
		assertEquals("0:03", Screens.text(episode, R.id.time_total));
		assertEquals("City Sounds", episode.getActionBar().getTitle());
	}

	@Test
	public void episodeOpensWithoutATrackIndex() {
		launch(4);
		// Built with no TRACK_INDEX extra, so the episode has no current URI and getCurrentUri
		// returns "".
		episodeController = Robolectric.buildActivity(Podcast14393_Episode.class,
				new Intent(app, Podcast14393_Episode.class)).setup();
		Podcast14393_Episode episode = episodeController.get();
		Host.await(() -> episode.audioService != null && episode.audioCache != null, 10000);
		assertEquals("", episode.getCurrentUri());
	}

	@Test
	public void episodePlaysPausesAndSeeks() {
		launch(4);
		Podcast14393_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		Host.idle();
		assertTrue(episode.audioService.isPlaying());
		// Play and pause swap visibility while a track plays, and swap back on pause.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		Screens.seek(episode, 2000);
		// The position is only checked for at least 2000, since playback may already have moved
		// on. The cache's item code must be exactly 2000.
		assertTrue(episode.audioService.getPosition() >= 2000);
		assertEquals(2000, episode.audioCache.getItemCode("welcome.wav"));

		episode.findViewById(R.id.pause).performClick();
		Host.idle();
		assertTrue(episode.audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(app.getString(R.string.cache_status_paused), Screens.text(episode, R.id.status_text));
	}

	@Test
	public void episodeContextMenuStreamsPausesStopsDownloadsPlaysRewindsAndDeletes() throws Exception {
		launch(4);
		Podcast14393_Episode episode = openEpisode(1);
		// The play button anchors the context menu for every pick below.
		View play = episode.findViewById(R.id.play);
		Screens.pick(episode, play, R.string.audio_context_menu_stream);
		assertTrue(episode.audioService.isStreaming());
		assertEquals(1, episode.audioService.getTrackIndex());
		Screens.pick(episode, play, R.string.audio_context_menu_pause);
		assertTrue(episode.audioService.isPaused());
		Screens.pick(episode, play, R.string.audio_context_menu_stop);
		assertTrue(episode.audioService.isStopped());

		Screens.pick(episode, play, R.string.audio_context_menu_download);
		// Waits for the download to finish, so the play pick below plays the local copy.
		Host.await(() -> episode.audioCache.isCached(episode.getCurrentUri()), 10000);
		Screens.pick(episode, play, R.string.audio_context_menu_play);
		assertTrue(episode.audioService.isPlayingLocal());
		Screens.playFor(1500);
		Screens.pick(episode, play, R.string.audio_context_menu_rewind);
		assertEquals(0, episode.audioService.getPosition());
		Screens.pick(episode, play, R.string.audio_context_menu_delete);
		Host.await(() -> !episode.audioCache.isCached(episode.getCurrentUri()), 10000);
	}

	@Test
	public void episodeOptionsRewindStopAndOpenPreferences() {
		launch(4);
		Podcast14393_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		Screens.playFor(1500);
		shadowOf(episode).clickMenuItem(R.id.rewind);
		Host.idle();
		assertEquals(0, episode.audioService.getPosition());
		assertEquals(0, episode.audioCache.getItemCode("welcome.wav"));
		// Rewind also resets the seek bar to 0.
		assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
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
			Podcast14393_Episode episode = openEpisode(1);
			shadowOf(episode).clickMenuItem(R.id.download);
			Host.await(() -> Screens.text(episode, R.id.status_text).startsWith("Downloading "), 10000);
			// The status text must read "Downloading <done> of 1.05 MB" while the download runs.
			assertTrue(Screens.text(episode, R.id.status_text).endsWith(" of 1.05 MB"));
			assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
			assertEquals(1024, episode.downloadProgress.getMax());

			shadowOf(episode).clickMenuItem(R.id.cancel_download);
			Host.await(() -> Screens.text(episode, R.id.status_text).equals(app.getString(R.string.cache_status_cancelled)), 10000);
			// After the cancel, the progress bar is hidden and the file is not cached.
			assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
			assertFalse(episode.audioCache.isCached(slow.url("long.wav")));
		}
	}

	/** The delete item shows once the episode is downloaded; the "deleted" text then clears. */
	@Test
	public void episodeDownloadsAndDeletes() throws Exception {
		launch(4);
		Podcast14393_Episode episode = openEpisode(1);
		// Before any download, the delete item is hidden.
		assertFalse(menuShows(episode, R.id.delete));
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.await(() -> episode.audioCache.isCached(episode.getCurrentUri()), 10000);
		// Lets the screen act on the finished download, so the status and menu are updated before
		// they are read.
		Host.idle();
		assertEquals(app.getString(R.string.cache_status_downloaded), Screens.text(episode, R.id.status_text));
		assertTrue(menuShows(episode, R.id.delete));

		shadowOf(episode).clickMenuItem(R.id.delete);
		Host.await(() -> Screens.text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)), 10000);
		assertFalse(episode.audioCache.isCached(episode.getCurrentUri()));
		// After 5000 ms of waiting, the "deleted" status must have cleared to "".
		Screens.playFor(5000);
		assertEquals("", Screens.text(episode, R.id.status_text));
	}

	/** Another episode than the playing one shows as stopped; the menu goes to the playing one. */
	@Test
	public void episodeGoesToTheCurrentTrack() {
		launch(4);
		list.findViewById(R.id.play).performClick();
		Host.idle();
		Podcast14393_Episode episode = openEpisode(0);
		// The list is playing track 0, so episode 0 shows pause.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		// Reuses the open episode screen for track 2. That track is not playing, so it shows play
		// and an empty status.
		episodeController.newIntent(new Intent(app, Podcast14393_Episode.class).putExtra("TRACK_INDEX", 2));
		assertEquals("City Sounds, episode 2", Screens.text(episode, R.id.title_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals("", Screens.text(episode, R.id.status_text));
		// Going to the current track switches the same screen back to track 0: "1 of 4", with
		// pause showing.
		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		Host.idle();
		assertEquals("Welcome to City Sounds", Screens.text(episode, R.id.title_text));
		assertEquals("1 of 4", Screens.text(episode, R.id.track_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void downloadAndSavedPositionComeBackAfterARestart() {
		launch(4);
		Podcast14393_Episode episode = openEpisode(3);
		String uri = episode.getCurrentUri();
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.await(() -> episode.audioCache.isCached(uri), 10000);
		// The 1200 ms position must survive the restart, both on the seek bar and as "0:01" in
		// time_current.
		Screens.seek(episode, 1200);
		// Leaving the episode saves the cache.
		episodeController.pause().stop().destroy();
		// Waits for the cache file, so the restarted screen has something to load.
		Host.await(() -> app.getFileStreamPath("Podcast14393_cache.dat").exists(), 10000);
		controller.pause().stop().destroy();
		Host.stopAll();

		// Clears the manager, as in the refresh test, so the relaunch reads the saved state.
		Podcast14393_PlaylistManager.setCurrentPlaylist(null);
		launch(4);
		// Waits for the cache to reload, so the reopened episode reads it as downloaded.
		Host.await(() -> list.audioCacheService.isCached(uri), 10000);
		Podcast14393_Episode again = openEpisode(3);
		Host.idle();
		assertEquals(app.getString(R.string.cache_status_downloaded), Screens.text(again, R.id.status_text));
		assertEquals(1200, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:01", Screens.text(again, R.id.time_current));
	}
}
