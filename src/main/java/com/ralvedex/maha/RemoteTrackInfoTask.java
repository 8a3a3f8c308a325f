package com.ralvedex.maha;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track on the web from its url.
 */
public class RemoteTrackInfoTask extends LoadTrackTask<String> {
	public RemoteTrackInfoTask(LoadTrackTask.Callback cb) {
		super(cb);
	}

	@Override
	protected String[] doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
		}
	}
}
