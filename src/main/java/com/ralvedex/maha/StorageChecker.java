package com.ralvedex.maha;

import android.os.Environment;

/**
 * Tells whether external storage, where the audio cache keeps its files, can be written.
 */
public final class StorageChecker {
	private StorageChecker() {
	}

	/** External storage is mounted and writable. */
	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
