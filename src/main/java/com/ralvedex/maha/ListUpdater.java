package com.ralvedex.maha;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls its callback on the main thread once a second between start() and stop().
 */
public class ListUpdater {
	/** What a tick does; each owner decides. */
	public interface Callback {
		void onUpdate();
	}

	private static final long PERIOD_MS = 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Callback cb;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			cb.onUpdate();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	public ListUpdater(Callback cb) {
		this.cb = cb;
	}

	/** Starts ticking, or starts again when it already ticks. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, PERIOD_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
