/*
 * The service binds to AudioCacheService when it is created, and the connection callback stores
 * the service and opens a latch that only the remote-track path waits on. Each intent is handled
 * on the worker thread: the extras give the track, its asset folder and the sound type; a
 * media-store entry is built; the audio is streamed into it by copy, which gets its source from
 * open; and the system default is then pointed at the new uri. A result broadcast is sent for
 * every intent, success or not.
 */
package com.ralvedex.maha;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio (a bundled
 * asset, a file, or the cached copy of a remote track) to the shared folder of that type,
 * registers the copy in the media store and points the system setting at it. Answers
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Shared prefix of the extra keys and of the result actions, so a success is announced as this
	 * prefix plus RINGTONE_SET.
	 */
	private static final String PREFIX = "com.ralvedex.maha.SetRingtoneService.";

	/**
	 * Counted down once, by the first connection; only open() waits on it, and only for remote
	 * tracks, so asset and local tracks never depend on the binding.
	 */
	private final CountDownLatch cacheBound = new CountDownLatch(1);
	/**
	 * Volatile because the connection callbacks write it on the main thread while onHandleIntent
	 * reads it on the worker thread.
	 */
	private volatile AudioCacheService audioCache;
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = (AudioCacheService) ((LocalBinder) binder).getService();
			cacheBound.countDown();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, open() finds null and reports the track as not downloaded; the
			// latch stays open, so later remote requests do not wait again.
			audioCache = null;
		}
	};

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Binding starts here, before any intent is handled, so the cache has time to connect
		// before the first remote track needs it; onDestroy undoes it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		unbindService(cacheConnection);
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// With no type extra the request is treated as a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step below succeeds; the broadcast at the end goes out either
		// way.
		String result = "ERROR";
		try {
			String name = Uri.parse(item.getUri()).getLastPathSegment();
			// Alarm goes to the Alarms folder, notification to Notifications, and every other type
			// value, TYPE_RINGTONE included, to Ringtones.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.getTitle() != null ? item.getTitle() : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// Each of the three flags is true only for its own type, so a type outside the three
			// leaves all of them false.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			// From Q on, the media store creates the entry from the display name and relative
			// folder and the audio is written through its content uri; before Q the file is
			// written straight into the public folder and then registered by its path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(item, folder, getContentResolver().openOutputStream(uri));
			} else {
				File shared = Environment.getExternalStoragePublicDirectory(directory);
				// The result is not checked; if the folder cannot be made, the FileOutputStream
				// below throws FileNotFoundException and the request ends as ERROR.
				shared.mkdirs();
				// getName keeps only the last name part, so the file always lands directly in the
				// shared folder.
				File file = new File(shared, new File(name).getName());
				copy(item, folder, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			// No permission to change the system setting, or no media store.
			e.printStackTrace();
		}
		Intent broadcast = new Intent(PREFIX + result);
		// Broadcast intent matching requires every category of the intent to be in the receiver's
		// filter, so receivers must list CATEGORY_DEFAULT.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/** Copies the track's audio into out and closes both. */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		// The outer finally closes out even when open() throws, so a half-created output is never
		// left open.
		try {
			InputStream in = open(item, folder);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
		} finally {
			out.close();
		}
	}

	/** The track's audio: the asset under folder, the file, or the cached copy of a remote track. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// The folder is prefixed only when it is non-empty: folder show1 and uri a.mp3 open
			// the asset show1/a.mp3.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
		}
		if (item.isLocal()) {
			return new FileInputStream(item.getUri());
		}
		try {
			// The boolean result is not used: after 10 seconds without a connection audioCache is
			// still null and the check below reports the track as not downloaded.
			cacheBound.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// An interrupt becomes an IOException, so onHandleIntent reports ERROR instead of
			// failing.
			throw new IOException(e);
		}
		// Read once into a local so a disconnect between the check and the use cannot null it.
		AudioCacheService cache = audioCache;
		// Only a copy that is already in the cache is used; nothing is downloaded here.
		if (cache == null || !cache.isCached(item.getUri())) {
			throw new FileNotFoundException(item.getUri() + " is not downloaded");
		}
		return new FileInputStream(cache.getFilePath(item.getUri()));
	}
}
