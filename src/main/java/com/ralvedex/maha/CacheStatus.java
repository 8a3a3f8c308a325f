package com.ralvedex.maha;

import android.content.Context;

/**
 * The state of a track in the audio cache; its name travels in the STATUS extra.
 */
public enum CacheStatus {
	NONE(R.string.cache_status_none),
	QUEUED(R.string.cache_status_queued),
	DOWNLOADING(R.string.cache_status_downloading),
	DOWNLOADED(R.string.cache_status_downloaded),
	READY(R.string.cache_status_ready),
	CANCELLED(R.string.cache_status_cancelled),
	ERROR(R.string.cache_status_error),
	PLAYING(R.string.cache_status_playing),
	PAUSED(R.string.cache_status_paused),
	STOPPED(R.string.cache_status_stopped),
	STREAMING(R.string.cache_status_streaming);

	private final int labelId;

	CacheStatus(int labelId) {
		this.labelId = labelId;
	}

	/** The text a screen shows for this status. */
	public String getLabel(Context context) {
		return context.getString(labelId);
	}
}
