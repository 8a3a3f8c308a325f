package com.ralvedex.maha;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info off the UI thread and hands it to the callback: {title, album, artist,
 * year, shoutcast, description}, or a failure when the task's result is null.
 */
public abstract class LoadTrackTask<P> extends AsyncTask<P, Void, String[]> {
	/** Receives the result on the UI thread; nothing is called once the task is cancelled. */
	public interface Callback {
		void onTrackInfo(String title, String album, String artist, String year, String shoutcast, String description);

		void onTrackInfoFailed();
	}

	private final Callback cb;

	protected LoadTrackTask(Callback cb) {
		this.cb = cb;
	}

	@Override
	protected void onPostExecute(String[] r) {
		if (r == null) {
			cb.onTrackInfoFailed();
		} else {
			cb.onTrackInfo(r[0], r[1], r[2], r[3], r[4], r[5]);
		}
	}

	/** The tags of a retriever whose data source is set; the year falls back to the date's. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
		if (year == null && date != null && date.matches("\\d{4}.*")) {
			year = date.substring(0, 4);
		}
		return new String[] {
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			year, null, null
		};
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
