/*
 * Robolectric tests that drive the Podcast14398 list screen and its Podcast14398_Episode screen
 * through the shared Screens helpers, the way a user would. Before each test, setUp mounts
 * storage, makes every media source decode as 3000 ms of audio, starts the local podcast server,
 * and clears the playlist that Podcast14398_PlaylistManager holds statically. Each test launches
 * the list, then waits until it has the expected row count, both audio services are bound and the
 * cache has reported LOADED. The playlist JSON and the cache file stay in app storage between
 * launches within one test, so leaveList followed by launch behaves like a restart.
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Podcast 14398 from its launcher screen: the list, its menus and its episode screen, with the
 * stand-in podcast server and the host playing the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast14398Test {
	/**
	 * Folder name given to PlaylistBuilder when a test writes its own playlist file before
	 * launching.
	 */
	private static final String FOLDER = "Podcast14398/podcast_playlist_499822_495624_14398";
	/**
	 * File in app storage that the list saves its feed to and loads on start; a test that writes
	 * it before launch replaces the 4-track feed.
	 */
	private static final String PLAYLIST_FILE = "Podcast14398_playlist.json";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Kept so that leaveList can take the list through pause, stop and destroy.
	 */
	private ActivityController<Podcast14398> controller;
	/**
	 * Kept so that a test can destroy the episode screen on its own and make it save its cache.
	 */
	private ActivityController<Podcast14398_Episode> episodeController;
	private Podcast14398 list;

	@Before
	public void setUp() throws Exception {
		// Every track decodes as 3000 ms here, which explains the "0:03" total time and why 3500
		// ms of playback moves on to the next track.
		Screens.setUpDevice();
		// A new process: the manager holds no playlist yet.
		Podcast14398_PlaylistManager.setPlaylist(null);
	}

	@After
	public void tearDown() {
		Host.stopAll();
	}

	/**
	 * The rows count must match the adapter exactly, or the wait in Screens.launch never ends; 2
	 * is used after a two-track playlist has been saved.
	 */
	private void launch(int rows) {
		// Screens.launch also waits for the LOADED broadcast naming "Podcast14398_cache.dat", so
		// cache statuses are ready before any row is read or picked.
		controller = Screens.launch(Podcast14398.class, rows, l -> l.audioService != null && l.audioCacheService != null);
		list = controller.get();
	}

	private String rowText(int position, int id) {
		return Screens.rowText(list, position, id);
	}

	/**
	 * Builds the row's context menu, selects the item with that title and throws AssertionError if
	 * the row does not offer it.
	 */
	private void pick(int position, int titleId) throws Exception {
		Screens.pick(list, position, titleId);
	}

	/**
	 * Taps the row, starts the episode activity from the intent that the tap produced, and waits
	 * until both of its services are bound.
	 */
	private Podcast14398_Episode openEpisode(int position) {
		episodeController = Screens.openEpisode(list, Podcast14398_Episode.class, position,
				e -> e.audioService != null && e.audioCache != null);
		return episodeController.get();
	}

	/** Leaves the list, as Back does, once the manager has written what it was asked to. */
	private void leaveList() {
		// The list is destroyed before waiting, so the wait covers the save that leaving triggers
		// as well as any earlier refresh.
		controller.pause().stop().destroy();
		Screens.awaitManagerDone(Podcast14398_PlaylistManager.class,
				() -> Podcast14398_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED);
		// Services are stopped only after the manager has gone and the status reads SAVED;
		// stopping them earlier could cut a save short.
		Host.stopAll();
		// Clearing the static playlist makes the next launch read the saved file, as a fresh
		// process would.
		Podcast14398_PlaylistManager.setPlaylist(null);
	}

	@Test
	public void listShowsThePodcastsTracks() {
		// The feed order puts episode 2 at row 2 and episode 1 at row 3, and the tests below rely
		// on that order.
		launch(4);
		assertEquals("Music Box", list.getActionBar().getTitle());
		assertEquals("Welcome to Music Box", rowText(0, R.id.title_text));
		assertEquals("Music Box: extra", rowText(1, R.id.title_text));
		assertEquals("Music Box, episode 2", rowText(2, R.id.title_text));
		assertEquals("Dec 1, 2026", rowText(3, R.id.date_text));
	}

	@Test
	public void refreshSavesTheFeedAndALaterStartLoadsIt() throws Exception {
		launch(4);
		File saved = app.getFileStreamPath(PLAYLIST_FILE);
		// Waits for the save from launch first, so that deleting the file leaves only the refresh
		// able to recreate it.
		Host.await(() -> Podcast14398_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED, 10000);
		assertTrue(saved.delete());
		shadowOf(list).clickMenuItem(R.id.refresh);
		Host.await(() -> saved.exists() && Podcast14398_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED, 10000);
		leaveList();
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Renames row 3's title in the saved JSON, so the relaunch can show whether the file or
		// the feed supplied the rows.
		Files.write(saved.toPath(), json.replace("Music Box, episode 1", "Saved episode").getBytes(StandardCharsets.UTF_8));

		launch(4);
		// Seeing the edited title proves that a later start loads the saved playlist instead of
		// refetching the feed.
		assertEquals("Saved episode", rowText(3, R.id.title_text));
	}

	@Test
	public void aRowOpensItsEpisodeScreen() {
		launch(4);
		// Position 2 should arrive as TRACK_INDEX 2 in the intent for the episode screen.
		list.getListView().performItemClick(null, 2, 2);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast14398_Episode.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra("TRACK_INDEX", -1));
		// The == compares identity: the manager must hold the list's own Playlist object for the
		// episode screen to share it.
		assertTrue(Podcast14398_PlaylistManager.getPlaylist() == list.playlist);
	}

	@Test
	public void listButtonsPlayPauseStopAndMove() {
		launch(4);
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
		// The next track is streamed rather than played from the cache, because nothing has been
		// downloaded.
		assertTrue(list.audioService.isStreaming());
		list.findViewById(R.id.prev).performClick();
		Host.idle();
		// After prev, the current item is track 0 again, identified by its URI "welcome.wav".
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
		// Advancing the main looper by 1500 ms gives the player a nonzero position before the
		// pause, so the rewind has something to reset.
		Screens.playFor(1500);
		pick(0, R.string.audio_context_menu_pause);
		assertTrue(list.audioService.isPaused());
		pick(0, R.string.audio_context_menu_rewind);
		assertEquals(0, list.audioService.getPosition());
		// Rewinding also resets the saved position for "welcome.wav" to 0, not only the player
		// position.
		assertEquals(0, list.audioCacheService.getItemCode("welcome.wav"));
		pick(0, R.string.audio_context_menu_stop);
		assertTrue(list.audioService.isStopped());

		pick(2, R.string.audio_context_menu_stream);
		assertTrue(list.audioService.isStreaming());
		assertEquals(2, list.audioService.getTrackIndex());
	}

	@Test
	public void contextMenuDownloadsPlaysAndDeletes() throws Exception {
		launch(4);
		String extra = list.playlist.getUriAt(1);
		pick(1, R.string.audio_context_menu_download);
		// The download runs in the background, so the test waits for the cache before it reads the
		// row status.
		Host.await(() -> list.audioCacheService.isCached(extra), 10000);
		assertEquals(app.getString(R.string.cache_status_downloaded), rowText(1, R.id.status_text));
		pick(1, R.string.audio_context_menu_delete);
		Host.await(() -> !list.audioCacheService.isCached(extra), 10000);
		assertFalse(new File(list.audioCacheService.getFilePath(extra)).exists());
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

		String episode = list.playlist.getUriAt(3);
		// Row 3 has not been downloaded, so "download and play" must fetch it before playback
		// starts.
		pick(3, R.string.audio_context_menu_download_and_play);
		Host.await(() -> list.audioService.isPlaying() && list.audioService.getTrackIndex() == 3, 10000);
		assertTrue(list.audioCacheService.isCached(episode));
		// Playback after the download must come from the cached file, not from a stream.
		assertTrue(list.audioService.isPlayingLocal());
	}

	@Test
	public void contextMenuCancelsADownload() throws Exception {
		// try-with-resources closes the slow server even when an assertion fails.
		try (SlowServer slow = new SlowServer()) {
			// Written before launch, so the list loads this two-track playlist instead of the
			// feed; row 1 points to the slow server.
			Screens.savePlaylistWithSlowTrack(app, FOLDER, PLAYLIST_FILE, slow);
			launch(2);
			pick(1, R.string.audio_context_menu_download);
			// Cancel is sent only once the status reads DOWNLOADING, so it interrupts a transfer
			// that is actually running.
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
		// The share text has the form "Listening to <title> (<details>) <uri>"; only the ends and
		// the date are checked, because the rest of the details is formatted by the app.
		assertTrue(text, text.startsWith("Listening to Music Box, episode 2 ("));
		assertTrue(text, text.contains("Dec 8"));
		assertTrue(text, text.endsWith(") http://localhost:8642/podcast14398/episode2.wav"));
	}

	@Test
	public void sharingATrackWithAnUnreadableDateLeavesTheDateOut() throws Exception {
		// A single-track playlist whose date field holds "someday", which cannot be parsed as a
		// date.
		Playlist saved = new PlaylistBuilder(FOLDER, null)
				.addTracks(Arrays.asList(new AudioItem("welcome.wav", "Welcome", "", TrackType.ASSET, "Ann", null,
						"someday", 0)))
				.build();
		new PlaylistFile(saved).save(app, PLAYLIST_FILE);
		launch(1);
		pick(0, R.string.audio_context_menu_share);
		// With the date dropped, the parentheses hold only "Ann".
		assertEquals("Listening to Welcome (Ann) welcome.wav",
				shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsItems() {
		launch(4);
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		// Nothing is playing yet, so going to the current track shows a toast instead of opening a
		// screen.
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());
		// The repeat mode is stored by its enum name under REPEAT_MODE in the preferences file
		// "com.ralvedex.maha.SoundBoardActivity".
		assertEquals("ALL_TRACKS", list.getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());

		list.findViewById(R.id.play).performClick();
		Host.idle();
		list.findViewById(R.id.next).performClick();
		Host.idle();
		// After play and next the current index is 1, so the episode screen opens with TRACK_INDEX
		// 1.
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast14398_Episode.class.getName(), episode.getComponent().getClassName());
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
		Podcast14398_Episode episode = openEpisode(2);
		assertEquals("Music Box, episode 2", Screens.text(episode, R.id.title_text));
		// The track text is the one-based position over the total: index 2 of 4 tracks shows "3 of
		// 4".
		assertEquals("3 of 4", Screens.text(episode, R.id.track_text));
		assertEquals("Episode 2 of Music Box.", Screens.text(episode, R.id.description_text));
		assertFalse(Screens.text(episode, R.id.date_text).isEmpty());
		// 3000 ms from the media info provider is formatted as minutes and seconds, giving "0:03".
		assertEquals("0:03", Screens.text(episode, R.id.time_total));
		assertEquals("Music Box", episode.getActionBar().getTitle());
	}

	@Test
	public void episodePlaysPausesAndSeeks() {
		launch(4);
		Podcast14398_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		Host.idle();
		assertTrue(episode.audioService.isPlaying());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		// Seeking to 2000 ms also stores 2000 as the saved position for "welcome.wav".
		Screens.seek(episode, 2000);
		assertTrue(episode.audioService.getPosition() >= 2000);
		assertEquals(2000, episode.audioCache.getItemCode("welcome.wav"));

		episode.findViewById(R.id.pause).performClick();
		Host.idle();
		assertTrue(episode.audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		// Pausing sets the status text to the paused string and swaps the play and pause buttons
		// back.
		assertEquals(app.getString(R.string.cache_status_paused), Screens.text(episode, R.id.status_text));
	}

	@Test
	public void episodeContextMenuStreamsAndDownloadsAndPlays() throws Exception {
		launch(4);
		Podcast14398_Episode episode = openEpisode(1);
		// The episode's own context menu is opened from its play button, not from a list row.
		Screens.pick(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_stream);
		assertTrue(episode.audioService.isStreaming());
		assertEquals(1, episode.audioService.getTrackIndex());

		// With the list stopped behind it, the episode screen alone plays the downloaded track.
		Podcast14398_Episode later = openEpisode(3);
		// Pausing and stopping the list leaves the episode screen as the only one in front.
		controller.pause().stop();
		Screens.pick(later, later.findViewById(R.id.play), R.string.audio_context_menu_download_and_play);
		Host.await(() -> later.audioService.isPlaying() && later.audioService.getTrackIndex() == 3, 10000);
		assertTrue(later.audioService.isPlayingLocal());
	}

	@Test
	public void episodeDownloadsWithProgressAndCancels() throws Exception {
		try (SlowServer slow = new SlowServer()) {
			Screens.savePlaylistWithSlowTrack(app, FOLDER, PLAYLIST_FILE, slow);
			launch(2);
			Podcast14398_Episode episode = openEpisode(1);
			shadowOf(episode).clickMenuItem(R.id.download);
			// Only the start and end of the status are checked, because the byte count in between
			// changes as data arrives.
			Host.await(() -> Screens.text(episode, R.id.status_text).startsWith("Downloading "), 10000);
			assertTrue(Screens.text(episode, R.id.status_text).endsWith(" of 1.05 MB"));
			assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
			assertEquals(1024, episode.downloadProgress.getMax());

			shadowOf(episode).clickMenuItem(R.id.cancel_download);
			Host.await(() -> Screens.text(episode, R.id.status_text).equals(app.getString(R.string.cache_status_cancelled)), 10000);
			// After the cancel the progress bar is hidden again and nothing is cached.
			assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
			assertFalse(episode.audioCache.isCached(slow.url("long.wav")));
		}
	}

	@Test
	public void episodeDownloadsAndDeletes() throws Exception {
		launch(4);
		Podcast14398_Episode episode = openEpisode(3);
		shadowOf(episode).clickMenuItem(R.id.download);
		// Idling after the wait lets the screen update its status and menu from the cache's new
		// state.
		Host.await(() -> episode.audioCache.isCached(episode.getCurrentFile()), 10000);
		Host.idle();
		assertEquals(app.getString(R.string.cache_status_downloaded), Screens.text(episode, R.id.status_text));
		assertTrue(Screens.optionsMenu(episode).findItem(R.id.delete).isVisible());

		shadowOf(episode).clickMenuItem(R.id.delete);
		Host.await(() -> Screens.text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)), 10000);
		assertFalse(episode.audioCache.isCached(episode.getCurrentFile()));
		// After 5000 ms of looper time the deleted status has been cleared to an empty string.
		Screens.playFor(5000);
		assertEquals("", Screens.text(episode, R.id.status_text));
	}

	@Test
	public void aFailedDownloadIsReportedOnTheEpisodeAndTheList() throws Exception {
		SlowServer gone = new SlowServer();
		Screens.savePlaylistWithSlowTrack(app, FOLDER, PLAYLIST_FILE, gone);
		// The server is closed before launch, so the saved URL for track 1 cannot be reached and
		// its download ends in ERROR.
		gone.close();
		launch(2);
		Podcast14398_Episode episode = openEpisode(1);
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.await(() -> episode.audioCache.getStatus(episode.getCurrentFile()) == CacheStatus.ERROR, 10000);
		Host.idle();
		String status = Screens.text(episode, R.id.status_text);
		assertTrue(status, status.startsWith("Error: "));
		// The status equals error_message formatted with the latest toast, so the toast and the
		// status carry the same message.
		assertEquals(status, app.getString(R.string.error_message, ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aPlayerErrorShowsInTheListTitle() throws Exception {
		launch(4);
		// Preparing row 2's data source now throws an IOException, and its message should appear
		// in the list's track title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(list.playlist.getUriAt(2)), new IOException("No such episode"));
		pick(2, R.string.audio_context_menu_stream);
		assertEquals("No such episode", Screens.text(list, R.id.track_title));
	}

	@Test
	public void episodeFollowsThePlayerToTheNextTrack() {
		launch(4);
		Podcast14398_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		// 3500 ms runs past the end of the 3000 ms track 0, so the player moves on to track 1 and
		// the episode screen should follow it.
		Screens.playFor(3500);
		Host.await(() -> episode.audioService.getTrackIndex() == 1, 10000);
		Host.idle();
		assertEquals("Music Box: extra", Screens.text(episode, R.id.title_text));
		assertEquals("2 of 4", Screens.text(episode, R.id.track_text));
	}

	@Test
	public void episodeGoesToTheCurrentTrack() {
		launch(4);
		list.findViewById(R.id.play).performClick();
		Host.idle();
		Podcast14398_Episode episode = openEpisode(2);
		// Track 0 is playing from the list while the screen shows track 2; going to the current
		// track switches the screen to "1 of 4".
		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		Host.idle();
		assertEquals("Welcome to Music Box", Screens.text(episode, R.id.title_text));
		assertEquals("1 of 4", Screens.text(episode, R.id.track_text));
	}

	@Test
	public void downloadAndSavedPositionComeBackAfterARestart() {
		launch(4);
		Podcast14398_Episode episode = openEpisode(3);
		String uri = episode.getCurrentFile();
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.await(() -> episode.audioCache.isCached(uri), 10000);
		// Seeking to 1200 ms stores that position in the cache, which is then written to disk and
		// read back after the restart.
		Screens.seek(episode, 1200);
		// Leaving the episode saves the cache.
		episodeController.pause().stop().destroy();
		Host.await(() -> app.getFileStreamPath("Podcast14398_cache.dat").exists(), 10000);
		leaveList();

		launch(4);
		// The relaunch reads the cache file, so the download shows as cached without fetching it
		// again.
		Host.await(() -> list.audioCacheService.isCached(uri), 10000);
		Podcast14398_Episode again = openEpisode(3);
		Host.idle();
		assertEquals(app.getString(R.string.cache_status_downloaded), Screens.text(again, R.id.status_text));
		assertEquals(1200, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
		// 1200 ms shows as "0:01" because only whole seconds are displayed.
		assertEquals("0:01", Screens.text(again, R.id.time_current));
	}
}
