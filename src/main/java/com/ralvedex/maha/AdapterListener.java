package com.ralvedex.maha;

/**
 * The audio cache, entry by entry, keyed by a track's uri. A screen's saved playback position
 * for a track lives in its entry too (setItemSize / getItemCode, -1 for none).
 */
public interface AdapterListener {
	CacheItem getItem(String uri);

	/** The folder that holds the cached files. */
	String getCacheDirPath();

	void setListener(AudioCacheListener audioCacheListener);

	/** Saves the playback position in ms. */
	void setItemSize(String uri, int size);

	/** Saves the playback position in ms and the status at once. */
	void setItemStatus(String uri, int code, CacheStatus status);

	void setStatus(String uri, CacheStatus status);

	void setItemPath(String uri, String filePath);

	void setItemCached(String uri, boolean cached);

	boolean hasItem(String uri);

	boolean isCached(String uri);

	/** The saved playback position in ms, or -1. */
	int getItemCode(String uri);

	CacheStatus getStatus(String uri);

	String getFilePath(String uri);

	String getItemName(String uri);

	/** Where a download of the uri goes. */
	String getTargetPath(String uri);
}
