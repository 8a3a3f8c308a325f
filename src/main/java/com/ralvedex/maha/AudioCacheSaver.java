/*
 * Saves one cache map per request on the IntentService worker: the JSON goes to FILENAME.tmp and
 * is then renamed over FILENAME, so a failure mid-write leaves the old file whole. The result goes
 * out as a broadcast that carries FILENAME.
 */
package com.ralvedex.maha;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the audio cache map given in AUDIO_CACHE to the app's file FILENAME and answers SAVED,
 * CANCELLED (stopped before the file was in place) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
		AudioCacheMap map = intent.getParcelableExtra("com.ralvedex.maha.extra.AUDIO_CACHE");
		String result = "ERROR";
		try {
			File temp = getFileStreamPath(fileName + ".tmp");
			FileOutputStream out = new FileOutputStream(temp);
			try {
				out.write(map.toJson().toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (cancelled) {
				temp.delete();
				result = "CANCELLED";
			} else if (temp.renameTo(getFileStreamPath(fileName))) {
				result = "SAVED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.ralvedex.maha.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralvedex.maha.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
