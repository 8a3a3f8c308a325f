package com.ralvedex.maha;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback whether it went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final AudioCacheService.FileDeleteCallback callback;

	FileDeleteTask(AudioCacheService.FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onFileDeleted(deleted);
	}
}
