package com.ralvedex.maha;

/**
 * Told by the cache map when an entry's status changes.
 */
public interface AudioCacheListener {
	void onStatusChanged(String uri, CacheStatus status);
}
