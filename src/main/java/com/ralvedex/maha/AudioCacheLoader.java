package com.ralvedex.maha;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map from the app's file FILENAME and answers LOADED with it in
 * AUDIO_CACHE, CANCELLED or ERROR. A cache never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.ralvedex.maha.extra.FILENAME");
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ralvedex.maha.extra.FILENAME", fileName);
		String result = "ERROR";
		try {
			AudioCacheMap map = new AudioCacheMap();
			try {
				FileInputStream in = openFileInput(fileName);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1;) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				map = AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
			} catch (FileNotFoundException e) {
				// Nothing saved yet: the cache starts empty.
			}
			if (cancelled) {
				result = "CANCELLED";
			} else {
				broadcast.putExtra("com.ralvedex.maha.extra.AUDIO_CACHE", map);
				result = "LOADED";
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		broadcast.setAction("com.ralvedex.maha.AudioCacheLoader.broadcast." + result);
		sendBroadcast(broadcast);
	}
}
