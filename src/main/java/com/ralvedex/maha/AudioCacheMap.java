/*
 * Holds the audio cache entries keyed by track uri, plus the folder of cached files, in two
 * serialized forms: a Parcel for passing between services and JSON for the file that the saver
 * writes and the loader reads. Setters go through entry, which creates a missing entry named after
 * the uri's last path segment. Getters go through find, which falls back to CacheItem.empty()
 * without adding anything. Only status changes reach the listener, and neither serialized form
 * carries it.
 */
package com.ralvedex.maha;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by uri and the folder of the cached files. It travels between the
 * cache service and its saver and loader as a Parcelable; its listener stays behind and is
 * attached again after a load.
 */
public class AudioCacheMap implements AdapterListener, Parcelable {
	/** The map that stands for "no cache"; the service never writes into it. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Reads the fields in exactly the order writeToParcel writes them: cacheDir, the count, then
	 * for each entry its uri, status name, file path, cached as 0 or 1, position and name; a
	 * change to one side must be mirrored on the other.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			// The new map starts with the default folder and no listener; the folder is then
			// overwritten from the parcel.
			AudioCacheMap map = new AudioCacheMap();
			map.cacheDir = in.readString();
			// A count of 0 leaves the map empty.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem();
				String uri = in.readString();
				item.status = CacheStatus.valueOf(in.readString());
				item.filePath = in.readString();
				item.cached = in.readInt() != 0;
				item.position = in.readInt();
				item.name = in.readString();
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	/**
	 * A HashMap, so entry order in the parcel and in the JSON array is not fixed.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * The default for a new map; a map read from a parcel or JSON takes the saved folder instead.
	 */
	private String cacheDir = new File(Environment.getExternalStorageDirectory(),
			"Android/data/com.ralvedex.maha/files/audio_cache").getPath();
	private AudioCacheListener listener;

	public AudioCacheMap() {
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cacheDir);
		// The size goes first so that CREATOR knows how many entries to read.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.status.name());
			dest.writeString(item.filePath);
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeInt(item.position);
			dest.writeString(item.name);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The map as the saver writes it. */
	JSONObject toJson() throws JSONException {
		JSONArray entries = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			entries.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
					.put("filePath", item.filePath).put("cached", item.cached)
					.put("position", item.position).put("name", item.name));
		}
		// The layout is an object with cacheDir and an items array of objects with uri, status,
		// filePath, cached, position and name.
		return new JSONObject().put("cacheDir", cacheDir).put("items", entries);
	}

	/** A map that the saver wrote. */
	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		// A missing key throws JSONException, which AudioCacheLoader answers with ERROR.
		map.cacheDir = json.getString("cacheDir");
		JSONArray entries = json.getJSONArray("items");
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			CacheItem item = new CacheItem();
			// Status is stored as its enum name, so valueOf throws IllegalArgumentException for a
			// name that CacheStatus no longer has.
			item.status = CacheStatus.valueOf(entry.getString("status"));
			item.filePath = entry.getString("filePath");
			item.cached = entry.getBoolean("cached");
			item.position = entry.getInt("position");
			// optString lets a missing name through, unlike the other fields, which throw
			// JSONException when absent.
			item.name = entry.optString("name");
			map.items.put(entry.getString("uri"), item);
		}
		return map;
	}

	/** The entry of the uri, created when absent. */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			// A uri ending in /ep1.mp3 gives the name ep1.mp3.
			item.name = Uri.parse(uri).getLastPathSegment();
			items.put(uri, item);
		}
		return item;
	}

	private CacheItem find(String uri) {
		CacheItem item = items.get(uri);
		// An absent uri is not added here, so hasItem stays false after any getter.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public CacheItem getItem(String uri) {
		return find(uri);
	}

	@Override
	public String getCacheDirPath() {
		return cacheDir;
	}

	@Override
	public void setListener(AudioCacheListener audioCacheListener) {
		listener = audioCacheListener;
	}

	@Override
	public void setItemSize(String uri, int size) {
		entry(uri).position = size;
	}

	@Override
	public void setItemStatus(String uri, int code, CacheStatus status) {
		// The position is set before setStatus so that the listener, once told, already sees the
		// new position.
		entry(uri).position = code;
		setStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheStatus status) {
		CacheItem item = entry(uri);
		// Setting the status an entry already has notifies nobody.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(uri, status);
			}
		}
	}

	@Override
	public void setItemPath(String uri, String filePath) {
		entry(uri).filePath = filePath;
	}

	@Override
	public void setItemCached(String uri, boolean cached) {
		entry(uri).cached = cached;
	}

	@Override
	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return find(uri).cached;
	}

	@Override
	public int getItemCode(String uri) {
		return find(uri).position;
	}

	@Override
	public CacheStatus getStatus(String uri) {
		return find(uri).status;
	}

	@Override
	public String getFilePath(String uri) {
		return find(uri).filePath;
	}

	@Override
	public String getItemName(String uri) {
		return find(uri).name;
	}

	/** A file in the cache folder named after the uri, so that two podcasts' files can't clash. */
	@Override
	public String getTargetPath(String uri) {
		// Integer.toHexString gives eight digits for a negative hash, so -1 becomes ffffffff; a
		// uri with no path segment gets the text null as its name part through String.valueOf.
		return new File(cacheDir, Integer.toHexString(uri.hashCode()) + "_" + new File(String.valueOf(Uri.parse(uri).getLastPathSegment())).getName()).getPath();
	}
}
