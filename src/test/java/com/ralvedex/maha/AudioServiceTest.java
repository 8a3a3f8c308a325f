/*
 * Drives AudioService, SoundboardService and SetRingtoneService through the Host harness and
 * checks what they broadcast and report. setUp registers a Broadcasts receiver for the state,
 * position, track and ringtone actions and builds the three-track playlist from resource arrays.
 * Each playback test binds a service with play, which hands it the playlist before sending a play
 * intent, then moves the main looper's clock with playFor so playback advances. tearDown ends
 * every service through Host.stopAll so none carries over into the next test.
 */
package com.ralvedex.maha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Action and extra names are built by appending to these prefixes, so they must match the
	 * strings the services broadcast and read.
	 */
	private static final String BROADCAST = "com.ralvedex.maha.broadcast.";
	private static final String EXTRA = "com.ralvedex.maha.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private Broadcasts broadcasts;
	private Playlist playlist;

	@Before
	public void setUp() {
		// Every source decodes as a 3 s track, as a device would find it in the file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Registered before any service starts so no broadcast of a test is missed; received keeps
		// every intent in arrival order, which lastState and find rely on.
		broadcasts = Broadcasts.listen(app, BROADCAST + "STATE_CHANGED", BROADCAST + "POSITION_CHANGED",
				BROADCAST + "TRACK_CHANGED", "com.ralvedex.maha.SetRingtoneService.RINGTONE_SET",
				"com.ralvedex.maha.SetRingtoneService.ERROR");
		// Built again before each test, so a current index or repeat mode set in one test can't
		// reach the next.
		playlist = new PlaylistBuilder(app).setName("Podcast14395/podcast_playlist_499822_495624_14395")
				.setTracks(app, R.array.Podcast14395_track_files, R.array.Podcast14395_track_titles,
						R.array.Podcast14395_track_descriptions, R.array.Podcast14395_track_types)
				.build();
	}

	@After
	public void tearDown() {
		// Without this, a service bound in one test would stay in Host's static records and run on
		// into the next.
		Host.stopAll();
	}

	/**
	 * Binding first returns the live instance, so the playlist and play-when-ready flag are set
	 * before the play intent reaches onStartCommand; send idles the looper, so the start has run
	 * by the time this returns.
	 */
	private <T extends AudioService> T play(Class<T> serviceClass, int index) {
		T service = Host.bind(app, serviceClass);
		service.setPlaylist(playlist);
		service.refresh();
		service.setPlayWhenReady(true);
		send(service, service.getPlayAction(), index);
		return service;
	}

	private void send(AudioService service, String action, int index) {
		Intent intent = new Intent(action, null, app, service.getClass());
		// A negative index sends the action without a track, as pause, stop, skip and previous do;
		// every indexed send also carries player type 2, which playsAPlaylistTrack reads back from
		// the state broadcast.
		if (index >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 2);
		}
		app.startService(intent);
		// startService only posts onStartCommand to the main looper through Host, so this idle is
		// what actually runs it.
		Host.idle();
	}

	private void playFor(long millis) {
		// Advancing the paused main looper's clock lets the media player shadow move its position
		// and fire completion; the extra idle runs whatever the service posts in response.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Host.idle();
	}

	private Intent lastState() {
		// Scans the whole list and keeps the newest state broadcast; null if none was received.
		Intent last = null;
		for (Intent intent : broadcasts.received) {
			if (intent.getAction().equals(BROADCAST + "STATE_CHANGED")) {
				last = intent;
			}
		}
		return last;
	}

	@Test
	public void playsAPlaylistTrack() {
		AudioService service = play(AudioService.class, 0);
		Intent state = lastState();
		assertEquals("Playing", state.getStringExtra(EXTRA + "STATE"));
		assertEquals(2, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		assertEquals("welcome.wav", ((AudioItem) state.getParcelableExtra(EXTRA + "CURRENT_ITEM")).getUri());
		assertTrue(service.isPlayingLocal());
		// 1500 ms into a 3000 ms track: far enough for a position broadcast and a position of at
		// least 1000, short of completion.
		playFor(1500);
		Intent position = broadcasts.find(BROADCAST + "POSITION_CHANGED", EXTRA + "FILE", "welcome.wav");
		assertNotNull(position);
		assertTrue(service.getPosition() >= 1000);
		assertEquals(PlayerState.Playing, playlist.getPlayerState());

		// A remote track that the cache doesn't hold is streamed.
		send(service, service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertNotNull(broadcasts.find(BROADCAST + "TRACK_CHANGED", EXTRA + "TRACK_INDEX", 1));
	}

	@Test
	public void pausesResumesAndStops() {
		AudioService service = play(AudioService.class, 1);
		playFor(1000);
		send(service, service.getPauseAction(), -1);
		assertEquals("Paused", lastState().getStringExtra(EXTRA + "STATE"));
		// Paused after 1000 ms, so another 1000 ms of looper time must leave this position
		// unchanged.
		int paused = service.getPosition();
		playFor(1000);
		assertEquals(paused, service.getPosition());

		// Playing the same index again resumes instead of restarting, shown by the position moving
		// past paused while the service stays in the foreground.
		send(service, service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertFalse(shadowOf(service).isForegroundStopped());
		playFor(500);
		assertTrue(service.getPosition() > paused);

		send(service, service.getStopAction(), -1);
		assertEquals("Stopped", lastState().getStringExtra(EXTRA + "STATE"));
		assertTrue(service.isStopped());
		// After stop, the now-playing text falls back to the no_track string.
		assertEquals(getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void skipsAndAdvancesByRepeatMode() {
		AudioService service = play(AudioService.class, 0);
		send(service, service.getSkipAction(), -1);
		assertEquals(1, service.getTrackIndex());
		send(service, service.getPreviousAction(), -1);
		assertEquals(0, service.getTrackIndex());
		assertEquals("welcome.wav", service.getCurrentItem().getUri());

		// Past the last track, repeating nothing stops; repeating all starts over.
		send(service, service.getPlayAction(), 2);
		// 3500 ms passes the end of the 3000 ms last track; with repeat off the service stops and
		// stays on index 2.
		playFor(3500);
		assertTrue(service.isStopped());
		assertEquals(2, service.getTrackIndex());
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		send(service, service.getPlayAction(), 2);
		// With ALL_TRACKS the same completion wraps to index 0 and playback goes on.
		playFor(3500);
		assertEquals(0, service.getTrackIndex());
		assertTrue(service.isPlaying());
		// Repeating one track plays it again.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		// Another 3500 ms completes track 0, which restarts at index 0 instead of advancing.
		playFor(3500);
		assertEquals(0, service.getTrackIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void soundboardPlayRewindsASoundThatIsPlaying() {
		// Started through play(), which sends the service's own play action; a second play of the
		// same index is then sent by its full action name.
		SoundboardService soundboard = play(SoundboardService.class, 0);
		assertTrue(soundboard.isPlaying());
		playFor(2000);
		assertTrue(soundboard.getPosition() >= 2000);
		send(soundboard, "com.ralvedex.maha.soundboard.action.PLAY", 0);
		assertTrue(soundboard.isPlaying());
		// After 2000 ms, playing index 0 again brings the position back under 1000: a rewind, not
		// a resume.
		assertTrue(soundboard.getPosition() < 1000);
	}

	@Test
	public void setsATrackAsRingtone() throws Exception {
		// The ringtone copy is written to external storage, which must be mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
				.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder())
				.putExtra("com.ralvedex.maha.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		// The service reports only by broadcast; await idles the main looper until RINGTONE_SET
		// arrives or 10 s pass.
		broadcasts.await("com.ralvedex.maha.SetRingtoneService.RINGTONE_SET", null, null);

		Uri ringtone = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
		// The ringtone setting must point into the external audio media store, and the row there
		// must hold the asset's exact bytes.
		assertTrue(ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
		// The path is relative to the working directory, so the test must run from the project
		// root.
		byte[] asset = Files.readAllBytes(new File("src/main/assets/Podcast14395/podcast_playlist_499822_495624_14395/welcome.wav").toPath());
		try (InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
			assertArrayEquals(asset, copy.readAllBytes());
		}
		try (Cursor row = app.getContentResolver().query(ringtone, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
		}

		// A remote track that was never downloaded can't be set.
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra("com.ralvedex.maha.SetRingtoneService.AUDIO_ITEM", playlist.getItem(1))
				.putExtra("com.ralvedex.maha.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
		// Item 1 is remote and no folder extra is given; the service must answer with ERROR
		// instead of a ringtone.
		broadcasts.await("com.ralvedex.maha.SetRingtoneService.ERROR", null, null);
	}

	private String getString(int id) {
		return app.getString(id);
	}
}
