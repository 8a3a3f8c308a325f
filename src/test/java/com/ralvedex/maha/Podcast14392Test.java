/*
 * Exercises the Podcast14392 list screen and its Podcast14392_Episode screen end to end: rows,
 * buttons, context and options menus, downloads, sharing, saving and reloading the playlist, and
 * restoring a download and position after a new start. Screens.setUpDevice prepares the
 * environment before each test and the manager's current playlist is cleared, so each launch
 * builds or loads the playlist anew. launch hands Screens.launch the expected row count and a
 * check that both services are bound; openEpisode does the same for the episode screen. Host plays
 * the device's part for services, and tearDown ends them all.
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Podcast 14392 from its launcher screen: the list, its menus and its episode screen, with the
 * stand-in podcast server and the host playing the device.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast14392Test {
	private final Context app = RuntimeEnvironment.getApplication();
	private ActivityController<Podcast14392> controller;
	/**
	 * Set only by openEpisode and used to take the episode screen through its lifecycle.
	 */
	private ActivityController<Podcast14392_Episode> episodeController;
	private Podcast14392 list;

	@Before
	public void setUp() throws Exception {
		Screens.setUpDevice();
		// A new process: the manager holds no playlist yet.
		Podcast14392_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		Host.stopAll();
	}

	private void launch(int rows) {
		// Both service fields set means the screen's bindings have connected; only then are rows
		// and services used.
		controller = Screens.launch(Podcast14392.class, rows, l -> l.audioService != null && l.audioCacheService != null);
		list = controller.get();
	}

	/**
	 * Saves a playlist whose second track comes from SlowServer, so a download stays in progress
	 * long enough to cancel; tests using it launch with 2 rows.
	 */
	private void savePlaylistWithSlowTrack(SlowServer slow) throws Exception {
		Screens.savePlaylistWithSlowTrack(app, "Podcast14392/podcast_playlist_499822_495624_14392",
				"Podcast14392_playlist.json", slow);
	}

	private String rowText(int position, int id) {
		return Screens.rowText(list, position, id);
	}

	private void pick(int position, int titleId) throws Exception {
		Screens.pick(list, position, titleId);
	}

	private boolean offers(int position, int titleId) throws Exception {
		return Screens.offers(list, position, titleId);
	}

	private Podcast14392_Episode openEpisode(int position) {
		episodeController = Screens.openEpisode(list, Podcast14392_Episode.class, position,
				e -> e.audioService != null && e.cacheService != null);
		return episodeController.get();
	}

	@Test
	public void listShowsThePodcastsTracks() {
		// Five rows once the feed is expanded: the welcome asset, the remote track, the live
		// stream at 2, then episode 2 at row 3 and episode 1 at row 4.
		launch(5);
		assertEquals("Morning Notes", list.getActionBar().getTitle());
		assertEquals("Welcome to Morning Notes", rowText(0, R.id.title_text));
		assertEquals("Morning Notes live", rowText(2, R.id.title_text));
		assertEquals("Morning Notes, episode 2", rowText(3, R.id.title_text));
		assertEquals("Dec 1, 2026", rowText(4, R.id.date_text));
	}

	@Test
	public void refreshSavesTheFeedAndALaterStartLoadsIt() throws Exception {
		launch(5);
		// The start's own expansion is saved first; the refresh must write the file again.
		Screens.awaitManagerDone(Podcast14392_PlaylistManager.class,
				() -> Podcast14392_PlaylistManager.getStatus(list) == PlaylistStatus.SAVED);
		// Deleting the file first means only the refresh's save can bring it back.
		File saved = app.getFileStreamPath("Podcast14392_playlist.json");
		assertTrue(saved.delete());
		shadowOf(list).clickMenuItem(R.id.refresh);
		Screens.awaitManagerDone(Podcast14392_PlaylistManager.class,
				() -> Podcast14392_PlaylistManager.getStatus(list) == PlaylistStatus.SAVED && saved.exists());
		// The status is awaited again after destroy, so no save is still writing when the file is
		// edited below.
		controller.pause().stop().destroy();
		Screens.awaitManagerDone(Podcast14392_PlaylistManager.class,
				() -> Podcast14392_PlaylistManager.getStatus(list) == PlaylistStatus.SAVED);
		Host.stopAll();
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		// Editing the saved JSON shows where the next launch got its list: 'Saved episode' means
		// it came from the file, not from the server.
		Files.write(saved.toPath(), json.replace("Morning Notes, episode 1", "Saved episode").getBytes(StandardCharsets.UTF_8));

		// Without this the manager would hand back the playlist still in memory and the file
		// wouldn't be read.
		Podcast14392_PlaylistManager.setCurrentPlaylist(null);
		launch(5);
		assertEquals("Saved episode", rowText(4, R.id.title_text));
	}

	@Test
	public void aRestartReloadsTheSavedList() throws Exception {
		launch(5);
		// Stopping the screen triggers the awaited save; it isn't destroyed, so restart brings the
		// same instance back.
		controller.pause().stop();
		Screens.awaitManagerDone(Podcast14392_PlaylistManager.class,
				() -> Podcast14392_PlaylistManager.getStatus(list) == PlaylistStatus.SAVED);
		File saved = app.getFileStreamPath("Podcast14392_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
		Files.write(saved.toPath(), json.replace("Morning Notes, episode 1", "Saved episode").getBytes(StandardCharsets.UTF_8));

		controller.restart().resume();
		// The reload from the edited file may finish on a later pass of the looper, hence the wait
		// instead of a direct check.
		Host.await(() -> rowText(4, R.id.title_text).equals("Saved episode"), 10000);
	}

	@Test
	public void aRowOpensItsEpisodeScreen() {
		launch(5);
		list.getListView().performItemClick(null, 3, 3);
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast14392_Episode.class.getName(), started.getComponent().getClassName());
		// The clicked row's index reaches the episode screen as the TRACK_INDEX extra, and the
		// manager holds the very playlist object the list shows.
		assertEquals(3, started.getIntExtra("TRACK_INDEX", -1));
		assertTrue(Podcast14392_PlaylistManager.getCurrentPlaylist() == list.playlist);
	}

	@Test
	public void listButtonsPlayPauseStopMoveAndRepeat() {
		launch(5);
		// With no current track, play starts index 0 and the row shows the playing status.
		list.findViewById(R.id.play).performClick();
		Host.idle();
		assertTrue(list.audioService.isPlaying());
		assertEquals(0, list.playlist.getCurrentIndex());
		assertEquals(app.getString(R.string.playlist_row_playing), rowText(0, R.id.status_text));

		list.findViewById(R.id.pause).performClick();
		Host.idle();
		assertTrue(list.audioService.isPaused());
		// next moves to index 1, the remote track not in the cache, so it is streamed.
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

		// Three clicks go ONE_TRACK, ALL_TRACKS and back to OFF, so the cycle has three states
		// starting from OFF.
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());
		list.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());
	}

	@Test
	public void contextMenuPlaysPausesRewindsStopsAndStreams() throws Exception {
		launch(5);
		pick(0, R.string.audio_context_menu_play);
		assertTrue(list.audioService.isPlaying());
		Screens.playFor(1500);
		pick(0, R.string.audio_context_menu_pause);
		assertTrue(list.audioService.isPaused());
		// getItemCode follows the saved position: 0 here after the rewind, 2000 after the seek in
		// episodePlaysPausesSeeksRewindsAndStops.
		pick(0, R.string.audio_context_menu_rewind);
		assertEquals(0, list.audioService.getPosition());
		assertEquals(0, list.audioCacheService.getItemCode("welcome.wav"));
		pick(0, R.string.audio_context_menu_stop);
		assertTrue(list.audioService.isStopped());

		// A live stream can't be downloaded; a feed episode can be streamed.
		assertFalse(offers(2, R.string.audio_context_menu_download));
		pick(3, R.string.audio_context_menu_stream);
		assertTrue(list.audioService.isStreaming());
		assertEquals(3, list.audioService.getTrackIndex());
	}

	@Test
	public void contextMenuDownloadsPlaysAndDeletes() throws Exception {
		launch(5);
		// The URI is taken before the download so the cache can be queried by it afterwards.
		String extra = list.playlist.getUriAt(1);
		pick(1, R.string.audio_context_menu_download);
		// Downloads run off the main thread; Host.await idles the main looper and polls every 10
		// ms for up to 10 s.
		Host.await(() -> list.audioCacheService.isCached(extra), 10000);
		assertEquals(app.getString(R.string.cache_status_downloaded), rowText(1, R.id.status_text));
		pick(1, R.string.audio_context_menu_delete);
		Host.await(() -> !list.audioCacheService.isCached(extra), 10000);
		// Delete removes the file at the cache path, not only the cache entry.
		assertFalse(new File(list.audioCacheService.getFilePath(extra)).exists());
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

		String episode = list.playlist.getUriAt(4);
		// Download and play starts playback only once the file is cached, so index 4 ends up
		// playing locally instead of streaming.
		pick(4, R.string.audio_context_menu_download_and_play);
		Host.await(() -> list.audioService.isPlaying() && list.audioService.getTrackIndex() == 4, 10000);
		assertTrue(list.audioCacheService.isCached(episode));
		assertTrue(list.audioService.isPlayingLocal());
	}

	@Test
	public void contextMenuCancelsADownload() throws Exception {
		// Closing the slow server at the end frees its port even when an assertion fails.
		try (SlowServer slow = new SlowServer()) {
			savePlaylistWithSlowTrack(slow);
			launch(2);
			pick(1, R.string.audio_context_menu_download);
			// The status must pass through DOWNLOADING before the cancel, then reach CANCELLED
			// with no cached copy left.
			Host.await(() -> list.audioCacheService.getStatus(slow.url("long.wav")) == CacheStatus.DOWNLOADING, 10000);
			pick(1, R.string.audio_context_menu_cancel_download);
			Host.await(() -> list.audioCacheService.getStatus(slow.url("long.wav")) == CacheStatus.CANCELLED, 10000);
			assertFalse(list.audioCacheService.isCached(slow.url("long.wav")));
		}
	}

	@Test
	public void contextMenuSharesATrack() throws Exception {
		launch(5);
		pick(3, R.string.audio_context_menu_share);
		Intent share = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		// The text holds the title, then year, album and formatted date in parentheses, and ends
		// with the track's URI.
		assertTrue(text, text.startsWith("Listening to Morning Notes, episode 2 (2026, Morning Notes, Dec 8"));
		assertTrue(text, text.endsWith("http://localhost:8642/podcast14392/episode2.wav"));
	}

	@Test
	public void sharingATrackWithAnUnreadableDateLeavesTheDateOut() throws Exception {
		// The date string 'some day' doesn't parse, so the share text must drop the date.
		AudioItem undated = new AudioItem("http://localhost:8642/podcast14392/episode2.wav", "Later", null,
				TrackType.REMOTE, null, "Morning Notes", "some day", 0);
		Playlist saved = new PlaylistBuilder("Podcast14392/podcast_playlist_499822_495624_14392", null)
				.addTracks(Collections.singletonList(undated)).build();
		// Saved under the name the list loads from, so launch shows this one-item playlist instead
		// of the feed.
		new PlaylistFile(saved).save(app, "Podcast14392_playlist.json");
		launch(1);
		pick(0, R.string.audio_context_menu_share);
		// With no date and no year, the parentheses hold only the album.
		assertEquals("Listening to Later (Morning Notes) http://localhost:8642/podcast14392/episode2.wav",
				shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsItems() {
		launch(5);
		// With no current track, goto_current_track only shows a toast.
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(RepeatMode.ALL_TRACKS, list.playlist.getRepeatMode());
		// The chosen repeat mode is kept by name in this shared-preferences file.
		assertEquals("ALL_TRACKS", list.getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", 0).getString("REPEAT_MODE", null));
		shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(RepeatMode.ONE_TRACK, list.playlist.getRepeatMode());
		shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(RepeatMode.OFF, list.playlist.getRepeatMode());

		list.findViewById(R.id.play).performClick();
		Host.idle();
		list.findViewById(R.id.next).performClick();
		Host.idle();
		// After play and next the current track is index 1, and goto_current_track opens its
		// episode screen.
		shadowOf(list).clickMenuItem(R.id.goto_current_track);
		Intent episode = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast14392_Episode.class.getName(), episode.getComponent().getClassName());
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

		shadowOf(list).clickMenuItem(R.id.stop);
		Host.idle();
		assertTrue(list.audioService.isStopped());
		shadowOf(list).clickMenuItem(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		shadowOf(list).clickMenuItem(R.id.about);
		// The about item shows a dialog instead of starting an activity.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void episodeShowsItsDetails() {
		launch(5);
		Podcast14392_Episode episode = openEpisode(3);
		assertEquals("Morning Notes, episode 2", Screens.text(episode, R.id.title_text));
		// '4 of 5' is index 3 counted from one; the total time 0:03 is the decoder's 3000 ms
		// length.
		assertEquals("4 of 5", Screens.text(episode, R.id.track_text));
		assertEquals("Episode 2 of Morning Notes.", Screens.text(episode, R.id.description_text));
		assertFalse(Screens.text(episode, R.id.date_text).isEmpty());
		assertEquals("0:03", Screens.text(episode, R.id.time_total));
		assertEquals("Morning Notes", episode.getActionBar().getTitle());
	}

	@Test
	public void episodePlaysPausesSeeksRewindsAndStops() {
		launch(5);
		Podcast14392_Episode episode = openEpisode(0);
		episode.findViewById(R.id.play).performClick();
		Host.idle();
		assertTrue(episode.audioService.isPlaying());
		// While playing, the pause button shows and the play button is gone; pausing swaps them
		// back.
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		// Seeking to 2000 ms also stores 2000 in the cache service as the track's item code.
		Screens.seek(episode, 2000);
		assertTrue(episode.audioService.getPosition() >= 2000);
		assertEquals(2000, episode.cacheService.getItemCode("welcome.wav"));

		episode.findViewById(R.id.pause).performClick();
		Host.idle();
		assertTrue(episode.audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(app.getString(R.string.cache_status_paused), Screens.text(episode, R.id.status_text));

		shadowOf(episode).clickMenuItem(R.id.rewind);
		Host.idle();
		assertEquals(0, episode.audioService.getPosition());
		// Rewind resets both the player position and the seek bar.
		assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
		shadowOf(episode).clickMenuItem(R.id.stop);
		Host.idle();
		assertTrue(episode.audioService.isStopped());
	}

	@Test
	public void episodeContextMenuStreamsPausesStopsDownloadsPlaysRewindsAndDeletes() throws Exception {
		launch(5);
		Podcast14392_Episode episode = openEpisode(3);
		View play = episode.findViewById(R.id.play);
		// The context menu here is opened on the play button, not on a list row.
		Screens.pick(episode, play, R.string.audio_context_menu_stream);
		assertTrue(episode.audioService.isStreaming());
		assertEquals(3, episode.audioService.getTrackIndex());
		Screens.pick(episode, play, R.string.audio_context_menu_pause);
		assertTrue(episode.audioService.isPaused());
		Screens.pick(episode, play, R.string.audio_context_menu_stop);
		assertTrue(episode.audioService.isStopped());

		Screens.pick(episode, play, R.string.audio_context_menu_download);
		Host.await(() -> episode.cacheService.isCached(episode.getCurrentFile()), 10000);
		// After the download the same menu's play entry plays from the file, not the stream.
		Screens.pick(episode, play, R.string.audio_context_menu_play);
		assertTrue(episode.audioService.isPlayingLocal());
		Screens.playFor(1500);
		Screens.pick(episode, play, R.string.audio_context_menu_rewind);
		assertEquals(0, episode.audioService.getPosition());
		Screens.pick(episode, play, R.string.audio_context_menu_delete);
		Host.await(() -> !episode.cacheService.isCached(episode.getCurrentFile()), 10000);
	}

	@Test
	public void episodeDownloadsWithProgressAndCancels() throws Exception {
		try (SlowServer slow = new SlowServer()) {
			savePlaylistWithSlowTrack(slow);
			launch(2);
			Podcast14392_Episode episode = openEpisode(1);
			shadowOf(episode).clickMenuItem(R.id.download);
			Host.await(() -> Screens.text(episode, R.id.status_text).startsWith("Downloading "), 10000);
			// The status text reports progress against the full size, and the progress bar's
			// maximum is 1024.
			assertTrue(Screens.text(episode, R.id.status_text).endsWith(" of 1.05 MB"));
			assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
			assertEquals(1024, episode.downloadProgress.getMax());

			shadowOf(episode).clickMenuItem(R.id.cancel_download);
			Host.await(() -> Screens.text(episode, R.id.status_text).equals(app.getString(R.string.cache_status_cancelled)), 10000);
			// Cancelling hides the progress bar and leaves no cached copy.
			assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
			assertFalse(episode.cacheService.isCached(slow.url("long.wav")));
		}
	}

	@Test
	public void episodeDownloadsAndDeletes() throws Exception {
		launch(5);
		Podcast14392_Episode episode = openEpisode(4);
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.await(() -> episode.cacheService.isCached(episode.getCurrentFile()), 10000);
		// An extra idle lets the screen handle the finished download before its status is read.
		Host.idle();
		assertEquals(app.getString(R.string.cache_status_downloaded), Screens.text(episode, R.id.status_text));
		// Delete is offered for a downloaded episode.
		assertTrue(Screens.optionsMenu(episode).findItem(R.id.delete).isVisible());

		shadowOf(episode).clickMenuItem(R.id.delete);
		Host.await(() -> Screens.text(episode, R.id.status_text).equals(app.getString(R.string.status_deleted)), 10000);
		assertFalse(episode.cacheService.isCached(episode.getCurrentFile()));
		// 5000 ms later the deleted message has been cleared to an empty status.
		Screens.playFor(5000);
		assertEquals("", Screens.text(episode, R.id.status_text));
	}

	@Test
	public void episodeGoesToTheCurrentTrack() {
		launch(5);
		// The list starts index 0; from episode 3's screen, goto_current_track switches that
		// screen to the playing track, '1 of 5'.
		list.findViewById(R.id.play).performClick();
		Host.idle();
		Podcast14392_Episode episode = openEpisode(3);
		shadowOf(episode).clickMenuItem(R.id.goto_current_track);
		Host.idle();
		assertEquals("Welcome to Morning Notes", Screens.text(episode, R.id.title_text));
		assertEquals("1 of 5", Screens.text(episode, R.id.track_text));
	}

	@Test
	public void downloadAndSavedPositionComeBackAfterARestart() {
		launch(5);
		Podcast14392_Episode episode = openEpisode(4);
		// Taken now so the cache can be checked after this screen is gone.
		String uri = episode.getCurrentFile();
		shadowOf(episode).clickMenuItem(R.id.download);
		Host.await(() -> episode.cacheService.isCached(uri), 10000);
		Screens.seek(episode, 1200);
		// Leaving the episode saves the cache.
		episodeController.pause().stop().destroy();
		// The cache is written to this file in app storage; its existence marks the save as done.
		Host.await(() -> app.getFileStreamPath("Podcast14392_cache.dat").exists(), 10000);
		controller.pause().stop().destroy();
		// stopAll and clearing the manager's playlist discard everything in memory, so the next
		// launch must read both the playlist and the cache from files.
		Host.stopAll();

		Podcast14392_PlaylistManager.setCurrentPlaylist(null);
		launch(5);
		Host.await(() -> list.audioCacheService.isCached(uri), 10000);
		Podcast14392_Episode again = openEpisode(4);
		Host.idle();
		assertEquals(app.getString(R.string.cache_status_downloaded), Screens.text(again, R.id.status_text));
		// The 1200 ms position comes back from the saved cache, and 1.2 s shows as 0:01.
		assertEquals(1200, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:01", Screens.text(again, R.id.time_current));
	}
}
