/*
 * Checks Playlist, PlaylistBuilder, PlaylistFile and DateParser: building a playlist from the
 * resource arrays of two podcasts, expanding a feed entry from a local HTTP server, saving and
 * reloading a playlist as JSON, stepping next and previous at the ends under each repeat mode, and
 * parsing feed and ISO dates. podcast14395 builds the same three-track manual playlist fresh for
 * each test that uses it.
 */
package com.ralvedex.maha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist podcast14395() {
		return new PlaylistBuilder(context)
				.setName("Podcast14395/podcast_playlist_499822_495624_14395")
				.setTracks(context, R.array.Podcast14395_track_files, R.array.Podcast14395_track_titles,
						R.array.Podcast14395_track_descriptions, R.array.Podcast14395_track_types)
				.setMode(PlaylistMode.MANUAL)
				.build();
	}

	@Test
	public void buildsAPodcastFromItsArrays() {
		Playlist playlist = podcast14395();
		assertEquals(3, playlist.size());
		// One item of each kind: index 0 a bundled asset, 1 remote, 2 a live stream.
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("welcome.wav", playlist.getItem(0).getUri());
		assertTrue(playlist.getItem(1).isRemote());
		assertTrue(playlist.getItem(2).getTrackType().isLiveStream());
		assertEquals("Podcast14395/podcast_playlist_499822_495624_14395", playlist.getFolder());
		// A new playlist has no current track, shown as -1.
		assertEquals(-1, playlist.getCurrentIndex());
		assertFalse(Playlist.isExpandable(context, R.array.Podcast14395_track_types, R.array.Podcast14395_track_files));
		// A feed entry is left for the manager to expand.
		assertTrue(Playlist.isExpandable(context, R.array.Podcast14392_track_types, R.array.Podcast14392_track_files));
		Playlist withFeed = new PlaylistBuilder(context).setTracks(context, R.array.Podcast14392_track_files,
				R.array.Podcast14392_track_titles, R.array.Podcast14392_track_descriptions,
				R.array.Podcast14392_track_types).build();
		// Without expansion the feed entry stays a single track, so 3 entries; the same arrays
		// give 5 once the feed is fetched.
		assertEquals(3, withFeed.size());
	}

	@Test
	public void expandsAFeedFromThePodcastServer() throws Exception {
		// Serves the feed and its episodes on localhost port 8642; build returns only after the
		// feed has been fetched and expanded, as the asserts that follow it show.
		PodcastServer.start();
		String[] files = context.getResources().getStringArray(R.array.Podcast14392_track_files);
		PlaylistBuilder builder = new PlaylistBuilder("Podcast14392/podcast_playlist_499822_495624_14392", null);
		Playlist playlist = builder.addTracks(files,
				context.getResources().getStringArray(R.array.Podcast14392_track_titles),
				context.getResources().getStringArray(R.array.Podcast14392_track_descriptions),
				context.getResources().getStringArray(R.array.Podcast14392_track_types)).build();
		assertNotNull(playlist);
		// The feed entry is expanded, taking the count from 3 to 5; index 3 holds episode 2 with
		// its album, duration and year from the feed.
		assertEquals(5, playlist.size());
		AudioItem episode = playlist.getItem(3);
		assertEquals("Morning Notes, episode 2", episode.getTitle());
		assertEquals("http://localhost:8642/podcast14392/episode2.wav", episode.getUri());
		assertEquals("Morning Notes", episode.getAlbum());
		assertEquals(3, episode.getDuration());
		assertEquals("2026", episode.getYear());
		assertEquals("The stand-in feed of Morning Notes.", playlist.getDescription());
		// A playlist built from a feed uses its folder as its id.
		assertEquals(playlist.getId(), playlist.getFolder());
		assertFalse(builder.isPending());

		PlaylistBuilder missing = new PlaylistBuilder("x", null);
		// A feed URL the server doesn't have makes build return null instead of a partial list.
		assertNull(missing.addTracks(new String[] { "http://localhost:8642/none/feed.xml" },
				new String[] { "" }, new String[] { "" }, new String[] { "FEED" }).build());
		PlaylistBuilder cancelled = new PlaylistBuilder("x", null);
		// Cancelling before addTracks also makes build return null.
		cancelled.cancel();
		assertNull(cancelled.addTracks(files, files, files,
				context.getResources().getStringArray(R.array.Podcast14392_track_types)).build());
	}

	@Test
	public void savesAndLoadsAPlaylist() throws Exception {
		Playlist playlist = podcast14395();
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		// Taken before save, so savedAt, stamped while saving, must be at least this.
		long before = System.currentTimeMillis();
		new PlaylistFile(playlist).save(context, "test_playlist.json");

		PlaylistFile store = new PlaylistFile();
		store.load(context, "test_playlist.json");
		Playlist loaded = store.readPlaylist(context);
		assertTrue(store.savedAt >= before);
		assertFalse(store.hasFailed());
		assertTrue(loaded.isSamePlaylist(playlist));
		// The repeat mode and item 2's live-stream type must survive the round trip.
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals(3, loaded.size());
		assertTrue(loaded.getItem(2).isSameAs(playlist.getItem(2)));
		assertEquals(TrackType.LIVE_STREAM, loaded.getItem(2).getTrackType());

		PlaylistFile none = new PlaylistFile();
		try {
			// A missing file throws FileNotFoundException and leaves the store failed, after which
			// readPlaylist gives null.
			none.load(context, "no_such_playlist.json");
			throw new AssertionError("expected FileNotFoundException");
		} catch (FileNotFoundException expected) {
			assertTrue(none.hasFailed());
			assertNull(none.readPlaylist(context));
		}
	}

	@Test
	public void nextAndPreviousAtTheEnds() {
		Playlist playlist = podcast14395();
		playlist.setCurrentIndex(2);
		// With repeat off, next at the last index and previous at the first return false and leave
		// the index as it was.
		assertFalse(playlist.next(AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		playlist.setCurrentIndex(2);
		// ONE_TRACK keeps index 2 on an automatic advance and reports true; a manual next at the
		// end still returns false.
		assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.next(AdvanceMode.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps both ways: next takes 2 to 0, previous takes 0 to 2, then 2 to 1.
		assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void parsesFeedAndIsoDates() {
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.clear();
		// The expected instant is set in UTC, so every string below must resolve to that same
		// moment.
		utc.set(2026, Calendar.DECEMBER, 8, 9, 0, 0);
		Date expected = utc.getTime();
		assertEquals(expected, DateParser.parse("Tue, 08 Dec 2026 09:00:00 +0000"));
		assertEquals(expected, DateParser.parse("Tue, 08 Dec 2026 09:00:00 GMT"));
		// No weekday, no seconds and a +0100 offset still parse: 10:00 at +0100 is 09:00 UTC.
		assertEquals(expected, DateParser.parse("8 Dec 2026 10:00 +0100"));
		assertEquals(expected, DateParser.parse("2026-12-08T09:00:00Z"));
		// A date alone parses; its instant isn't checked.
		assertNotNull(DateParser.parse("2026-12-08"));
		// Null, free text and an out-of-range month and day give null instead of an exception.
		assertNull(DateParser.parse(null));
		assertNull(DateParser.parse("next Tuesday"));
		assertNull(DateParser.parse("2026-13-45"));
	}
}
