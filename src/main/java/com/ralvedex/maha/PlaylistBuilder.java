package com.ralvedex.maha;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Playlist. The list screens build one from their resource arrays on the UI thread;
 * the playlist managers expand one on their worker thread, fetching each feed entry's RSS and
 * adding one item per episode. A manager may cancel the expansion from the main thread.
 */
public class PlaylistBuilder {
	private final Playlist playlist = new Playlist();
	private volatile boolean pending = true;
	private volatile boolean running = false;
	private volatile boolean cancelled = false;
	private volatile boolean failed = false;
	private volatile HttpURLConnection connection;

	public PlaylistBuilder(Context context) {
	}

	/** Rebuilds a playlist whose id is also its asset folder. */
	public PlaylistBuilder(String id, String title) {
		playlist.id = id;
		playlist.folder = id;
		playlist.title = title;
	}

	/** The playlist's id and asset folder. */
	public PlaylistBuilder setName(String name) {
		playlist.id = name;
		playlist.folder = name;
		return this;
	}

	/** Adds the entries of the four parallel arrays that need no fetching (feeds are left out). */
	public PlaylistBuilder setTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
		Resources resources = context.getResources();
		String[] files = resources.getStringArray(filesId);
		String[] titles = resources.getStringArray(titlesId);
		String[] descriptions = resources.getStringArray(descriptionsId);
		String[] types = resources.getStringArray(typesId);
		for (int i = 0; i < files.length; i++) {
			TrackType type = TrackType.valueOf(types[i]);
			if (type != TrackType.FEED) {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null, 0));
			}
		}
		return this;
	}

	public PlaylistBuilder setMode(PlaylistMode mode) {
		playlist.mode = mode;
		return this;
	}

	public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
		playlist.setShuffleMode(shuffleMode);
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		playlist.setRepeatMode(repeatMode);
		return this;
	}

	/** The class name of the screen that shows one track. */
	public PlaylistBuilder setEpisodeActivity(String className) {
		playlist.episodeActivity = className;
		return this;
	}

	public PlaylistBuilder setDescription(String description) {
		playlist.description = description;
		return this;
	}

	public PlaylistBuilder setAuthor(String author) {
		playlist.author = author;
		return this;
	}

	public PlaylistBuilder setLanguage(String language) {
		playlist.language = language;
		return this;
	}

	public PlaylistBuilder link(String link) {
		playlist.link = link;
		return this;
	}

	public PlaylistBuilder setImageUrl(String imageUrl) {
		playlist.imageUrl = imageUrl;
		return this;
	}

	/** Copies tracks the playlist already has. */
	public PlaylistBuilder addTracks(List<AudioItem> tracks) {
		if (tracks != null) {
			playlist.tracks.addAll(tracks);
		}
		return this;
	}

	/**
	 * Adds the entries of the four parallel arrays. A feed entry is fetched over HTTP and
	 * replaced by its episodes; when a fetch fails, build() returns null.
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		running = true;
		try {
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				TrackType type = TrackType.valueOf(types[i]);
				if (type == TrackType.FEED) {
					try {
						fetchFeed(files[i]);
					} catch (IOException e) {
						failed = !cancelled;
					} catch (XmlPullParserException e) {
						failed = true;
					}
				} else {
					playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type, null, null, null, 0));
				}
			}
		} finally {
			running = false;
		}
		return this;
	}

	/** The playlist, or null when a fetch failed or the job was cancelled. */
	public Playlist build() {
		pending = false;
		return (cancelled || failed) ? null : playlist;
	}

	/** A feed is being fetched. */
	public boolean isRunning() {
		return running;
	}

	/** Not built yet. */
	public boolean isPending() {
		return pending;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Stops the job; a fetch in progress is cut off. May be called from another thread. */
	public void cancel() {
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	private void fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
		HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
		connection = c;
		try {
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + c.getResponseCode() + " for " + feedUrl);
			}
			InputStream in = c.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				parseFeed(parser);
			} finally {
				in.close();
			}
		} finally {
			connection = null;
			c.disconnect();
		}
	}

	/** Reads an RSS 2.0 channel: its details fill what the playlist lacks, each item with an enclosure becomes a track. */
	private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
		String channelTitle = null;
		List<String> path = new ArrayList<String>();
		String title = null, description = null, date = null, author = null, url = null, duration = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				String name = parser.getName();
				path.add(name);
				if ("enclosure".equals(name)) {
					url = parser.getAttributeValue(null, "url");
				} else if ("item".equals(name)) {
					title = description = date = author = url = duration = null;
				}
			} else if (event == XmlPullParser.TEXT && path.size() >= 2) {
				String name = path.get(path.size() - 1);
				String parent = path.get(path.size() - 2);
				String text = parser.getText().trim();
				if ("item".equals(parent)) {
					if ("title".equals(name)) title = text;
					else if ("description".equals(name)) description = text;
					else if ("pubDate".equals(name)) date = text;
					else if ("itunes:author".equals(name) || "author".equals(name)) author = text;
					else if ("itunes:duration".equals(name)) duration = text;
				} else if ("channel".equals(parent)) {
					if ("title".equals(name)) channelTitle = text;
					else if ("description".equals(name) && playlist.description == null) playlist.description = text;
					else if ("itunes:author".equals(name) && playlist.author == null) playlist.author = text;
					else if ("language".equals(name) && playlist.language == null) playlist.language = text;
					else if ("link".equals(name) && playlist.link == null) playlist.link = text;
				}
			} else if (event == XmlPullParser.END_TAG) {
				if ("item".equals(parser.getName()) && url != null) {
					playlist.tracks.add(new AudioItem(url, title, description, TrackType.REMOTE,
							author, channelTitle, date, parseDuration(duration)));
				}
				path.remove(path.size() - 1);
			}
		}
	}

	/** itunes:duration is seconds, m:ss or h:mm:ss. */
	private static int parseDuration(String text) {
		int seconds = 0;
		if (text != null) {
			try {
				for (String part : text.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
			} catch (NumberFormatException e) {
				seconds = 0;
			}
		}
		return seconds;
	}
}
