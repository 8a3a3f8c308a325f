package com.ralvedex.maha;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
 * It runs on a manager's worker thread; the manager may set state to CANCELLED from the main
 * thread.
 */
public class PlaylistFile {
	/** When the loaded playlist was saved, in ms. */
	long savedAt;
	volatile CancelState state = CancelState.NONE;
	private volatile boolean reading;
	private volatile boolean pending;
	private volatile boolean failed;
	private Playlist playlist;
	private JSONObject json;

	/** A store to load into. */
	public PlaylistFile() {
	}

	/** A store that saves this playlist. */
	public PlaylistFile(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the file.
	 * @throws java.io.FileNotFoundException when nothing has been saved under that name
	 * @throws IOException when it can't be read
	 */
	public void load(Context context, String fileName) throws IOException {
		reading = true;
		pending = true;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			FileInputStream in = context.openFileInput(fileName);
			try {
				byte[] buffer = new byte[8192];
				for (int n; state != CancelState.CANCELLED && (n = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			if (state != CancelState.CANCELLED) {
				json = new JSONObject(bytes.toString("UTF-8"));
				savedAt = json.getLong("savedAt");
			}
		} catch (IOException e) {
			failed = true;
			throw e;
		} catch (JSONException e) {
			failed = true;
			throw new IOException(fileName + " is not a saved playlist", e);
		} finally {
			reading = false;
			pending = false;
		}
	}

	/** Writes the playlist with the current time, unless the store was cancelled first. */
	public void save(Context context, String fileName) throws IOException {
		pending = true;
		try {
			JSONObject out = toJson(playlist);
			out.put("savedAt", System.currentTimeMillis());
			if (state != CancelState.CANCELLED) {
				FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
			}
		} catch (IOException e) {
			failed = true;
			throw e;
		} catch (JSONException e) {
			failed = true;
			throw new IOException("Unable to write " + fileName, e);
		} finally {
			pending = false;
		}
	}

	/** The playlist that load read, or null. */
	public Playlist readPlaylist(Context context) {
		if (json == null || state == CancelState.CANCELLED) {
			return null;
		}
		try {
			return fromJson(json);
		} catch (JSONException e) {
			failed = true;
			return null;
		}
	}

	public boolean isCancelled() {
		return state == CancelState.CANCELLED;
	}

	public boolean hasFailed() {
		return failed;
	}

	/** A load is in progress. */
	public boolean isReading() {
		return reading;
	}

	/** A load or save has started and not finished. */
	public boolean isPending() {
		return pending;
	}

	private static JSONObject toJson(Playlist p) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", p.id);
		o.put("folder", p.folder);
		o.put("title", p.title);
		o.put("description", p.description);
		o.put("author", p.author);
		o.put("language", p.language);
		o.put("link", p.link);
		o.put("imageUrl", p.imageUrl);
		o.put("episodeActivity", p.episodeActivity);
		o.put("mode", p.mode.name());
		o.put("repeatMode", p.getRepeatMode().name());
		o.put("shuffleMode", p.getShuffleMode().name());
		JSONArray tracks = new JSONArray();
		for (AudioItem item : p.tracks) {
			JSONObject t = new JSONObject();
			t.put("uri", item.getUri());
			t.put("title", item.getTitle());
			t.put("description", item.getDescription());
			t.put("type", item.getTrackType().name());
			t.put("artist", item.getArtist());
			t.put("album", item.getAlbum());
			t.put("date", item.getDate());
			t.put("duration", item.getDuration());
			tracks.put(t);
		}
		JSONObject file = new JSONObject();
		file.put("playlist", o.put("tracks", tracks));
		return file;
	}

	private static Playlist fromJson(JSONObject file) throws JSONException {
		JSONObject o = file.getJSONObject("playlist");
		Playlist p = new Playlist();
		p.id = o.optString("id", null);
		p.folder = o.optString("folder", null);
		p.title = o.optString("title", null);
		p.description = o.optString("description", null);
		p.author = o.optString("author", null);
		p.language = o.optString("language", null);
		p.link = o.optString("link", null);
		p.imageUrl = o.optString("imageUrl", null);
		p.episodeActivity = o.optString("episodeActivity", null);
		p.mode = PlaylistMode.valueOf(o.getString("mode"));
		p.setRepeatMode(RepeatMode.valueOf(o.getString("repeatMode")));
		p.setShuffleMode(ShuffleMode.valueOf(o.getString("shuffleMode")));
		JSONArray tracks = o.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject t = tracks.getJSONObject(i);
			p.tracks.add(new AudioItem(t.getString("uri"), t.optString("title", null),
					t.optString("description", null), TrackType.valueOf(t.getString("type")),
					t.optString("artist", null), t.optString("album", null),
					t.optString("date", null), t.optInt("duration")));
		}
		return p;
	}
}
