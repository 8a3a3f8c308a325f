package com.ralvedex.maha;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
	CacheStatus status = CacheStatus.NONE;
	String filePath = "";
	boolean cached;
	/** The saved playback position in ms, -1 for none. */
	int position = -1;
	String name = "";

	/** The neutral entry, for a uri the cache doesn't hold. */
	static CacheItem empty() {
		return new CacheItem();
	}
}
