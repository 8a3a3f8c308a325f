/*
 * Runs each download request on one worker thread and reports its progress by broadcast.
 * onStartCommand, on the main thread, files a Download under its source uri in the downloads map
 * and queues it on the single-thread executor. The worker fetches the body into a ".part" file and
 * renames it onto the target only once the body is complete. A CANCEL request finds the Download
 * in the same map, sets its flag and disconnects its connection. Each run then removes its own
 * entry and posts stopIfIdle back to the main thread, which stops the service once the map is
 * empty.
 */
package com.ralvedex.maha;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and reports each step by
 * broadcast. CANCEL is handled as it arrives, so it reaches a download that is already running.
 */
public class FileDownloader extends Service {
	/**
	 * Each broadcast action is this prefix plus the step name, for example "DOWNLOADING",
	 * "PROGRESS", "DOWNLOADED", "CANCELLED" or "ERROR".
	 */
	private static final String BROADCAST = "com.ralvedex.maha.FileDownloader.broadcast.";
	private static final String EXTRA = "com.ralvedex.maha.extra.";
	/** PROGRESS goes out every 64 KB, or every 1% of a large file. */
	private static final long PROGRESS_STEP_BYTES = 65536;

	/**
	 * Holds an entry from the start request until its run's finally block, so a CANCEL can reach a
	 * queued download as well as a running one. A concurrent map is used because the worker
	 * removes entries while the main thread reads and adds them.
	 */
	private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
	/**
	 * Created on the thread that builds the service, so posted work runs on the main thread
	 * alongside onStartCommand.
	 */
	private final Handler handler = new Handler();
	private ExecutorService executor;
	/**
	 * Passed to stopSelf(int), which stops the service only if no start request newer than this
	 * one has arrived.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		// A single thread means downloads run strictly one after another, and later ones wait in
		// the queue.
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		// A cancel for a uri that is not in the map has nothing to stop, but it may be the last
		// request, so the service checks whether it can shut down.
		if ("com.ralvedex.maha.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			Download download = uri != null ? downloads.get(uri) : null;
			if (download != null) {
				download.cancel();
			} else {
				stopIfIdle();
			}
		} else if (uri != null && !downloads.containsKey(uri)) {
			Download download = new Download(intent);
			downloads.put(uri, download);
			executor.execute(download);
		}
		// Not sticky, so after being killed the service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// shutdown lets queued tasks still run, so they are cancelled first; each then ends at its
		// cancel check and reports CANCELLED.
		for (Download download : downloads.values()) {
			download.cancel();
		}
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void stopIfIdle() {
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	private void broadcast(String what, Intent extras) {
		Intent intent = new Intent(BROADCAST + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		sendBroadcast(intent);
	}

	/** One download, run on the worker thread. */
	private final class Download implements Runnable {
		private final String uri;
		private final String toPath;
		private final String accept;
		private final boolean autoplay;
		private final boolean overwrite;
		private final ArrayList<String> unacceptable;
		/**
		 * Both fields are volatile because cancel() writes them on the main thread while run()
		 * reads them on the worker.
		 */
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		Download(Intent intent) {
			uri = intent.getStringExtra(EXTRA + "FROM_URI");
			toPath = intent.getStringExtra(EXTRA + "TO_PATH");
			accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
			overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
			ArrayList<String> types = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// A missing list rejects no content type.
			unacceptable = types != null ? types : new ArrayList<String>();
		}

		void cancel() {
			cancelled = true;
			// Read once into a local, so the finally block clearing the field cannot null it
			// between the check and disconnect().
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		@Override
		public void run() {
			File target = new File(toPath);
			File part = new File(toPath + ".part");
			try {
				// An existing target file without OVERWRITE is reported as downloaded without any
				// network access.
				if (!overwrite && target.exists()) {
					downloaded();
					return;
				}
				broadcast("DOWNLOADING", new Intent().putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", toPath));
				HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
				// The connection is published before the flag is checked. A cancel that saw no
				// connection is caught by this check, and a later cancel disconnects it.
				connection = c;
				if (cancelled) {
					throw new IOException("cancelled");
				}
				if (accept != null) {
					c.setRequestProperty("Accept", accept);
				}
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
				}
				String type = c.getContentType();
				// Only the media type before any parameters is compared, so "audio/mpeg;
				// charset=x" is checked as "audio/mpeg".
				if (type != null && unacceptable.contains(type.split(";")[0].trim())) {
					throw new IOException(getString(R.string.error_unacceptable_type, type));
				}
				// An unknown length (-1) becomes 0, which turns off the completeness check and the
				// final done == total report.
				long total = Math.max(0, c.getContentLengthLong());
				long done = 0;
				part.getParentFile().mkdirs();
				InputStream in = c.getInputStream();
				OutputStream out;
				try {
					out = new FileOutputStream(part);
				} catch (IOException e) {
					in.close();
					throw e;
				}
				try {
					byte[] buffer = new byte[16384];
					// For example, a 50 MB body (52,428,800 bytes) gives a step of 524,288 bytes,
					// which is 1%. A 1 MB body gives 10,485, which is raised to 65,536.
					long step = Math.max(PROGRESS_STEP_BYTES, total / 100);
					long reported = 0;
					// The flag is tested before each read, and a disconnect from cancel() makes a
					// blocked read fail.
					for (int n; !cancelled && (n = in.read(buffer)) != -1;) {
						out.write(buffer, 0, n);
						done += n;
						// The done == total test ensures that the last chunk of a known-length
						// body is always reported.
						if (done - reported >= step || done == total) {
							reported = done;
							broadcast("PROGRESS", new Intent().putExtra(EXTRA + "FROM_URI", uri)
									.putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
						}
					}
				} finally {
					out.close();
					in.close();
				}
				if (cancelled) {
					throw new IOException("cancelled");
				}
				// A body shorter than the announced length is an error rather than a finished
				// file.
				if (total > 0 && done < total) {
					throw new IOException(getString(R.string.error_incomplete_download, done, total));
				}
				// The old target is deleted first because renameTo may fail onto an existing file.
				// On failure, the catch block deletes the partial file.
				if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
					throw new IOException(getString(R.string.error_unable_to_write, toPath));
				}
				downloaded();
			} catch (IOException | RuntimeException e) {
				// A cancel that disconnects while the connection is being made fails it with a
				// RuntimeException, not an IOException.
				part.delete();
				// The flag, not the exception type, decides between CANCELLED and ERROR, because a
				// disconnect surfaces as an ordinary I/O or runtime failure.
				if (cancelled) {
					broadcast("CANCELLED", new Intent().putExtra(EXTRA + "FROM_URI", uri));
				} else {
					broadcast("ERROR", new Intent().putExtra(EXTRA + "FROM_URI", uri)
							.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString()));
				}
			} finally {
				connection = null;
				downloads.remove(uri);
				// The idle check runs on the main thread, after any start request already
				// delivered has refilled the map.
				handler.post(new Runnable() {
					@Override
					public void run() {
						stopIfIdle();
					}
				});
			}
		}

		/**
		 * DOWNLOADED passes on AUTOPLAY, so the receiver can start playback.
		 */
		private void downloaded() {
			broadcast("DOWNLOADED", new Intent().putExtra(EXTRA + "FROM_URI", uri)
					.putExtra(EXTRA + "TO_PATH", toPath).putExtra(EXTRA + "AUTOPLAY", autoplay));
		}
	}
}
