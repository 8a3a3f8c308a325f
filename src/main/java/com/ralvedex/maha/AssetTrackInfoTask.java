/*
 * Reads a bundled clip's tags off the main thread: the retriever reads the asset's slice, readTags
 * turns it into strings, and both the retriever and the descriptor are closed however reading
 * ends.
 */
package com.ralvedex.maha;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled clip through its asset descriptor, which it closes.
 */
public class AssetTrackInfoTask extends LoadTrackTask<AssetFileDescriptor> {
	public AssetTrackInfoTask(LoadTrackTask.Callback cb) {
		super(cb);
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... fds) {
		AssetFileDescriptor fd = fds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length pick out this clip within the descriptor's file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			release(retriever);
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
