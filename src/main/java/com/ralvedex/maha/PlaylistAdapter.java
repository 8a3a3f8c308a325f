/*
 * Renders a Playlist as list rows. It takes cache facts from an AdapterListener, which is either
 * the set listener or the AudioCacheService. getView composes a title, a formatted date and a
 * status line joined with " · ". refreshCacheState runs on CacheLoadTask's worker thread, and that
 * task then calls notifyDataSetChanged on the UI thread. The setters only swap sources, so the
 * caller must notify the adapter for the rows to change.
 */
package com.ralvedex.maha;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.Date;

/**
 * The rows of a list screen: each track's title, date and a status line with the current
 * track's player state, the track's cache status and its saved position.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final Context context;
	private final int rowLayoutId;
	private Playlist playlist;
	private AudioCacheService cache;
	private AdapterListener listener;

	public PlaylistAdapter(Context context, Playlist playlist, AudioCacheService cache, int rowLayoutId) {
		this.context = context;
		this.playlist = playlist;
		this.cache = cache;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAudioCacheService(AudioCacheService cache) {
		this.cache = cache;
	}

	public void setListener(AdapterListener listener) {
		this.listener = listener;
	}

	/** Where cache lookups go: the listener, else the cache service, else nowhere (null). */
	private AdapterListener cacheInfo() {
		// A set listener takes precedence over the cache service.
		return listener != null ? listener : cache;
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and all three of its texts are overwritten, so no stale text
		// stays from another track.
		View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
		AudioItem item = (AudioItem) getItem(position);
		String title = item == null ? null : item.getTitle();
		((TextView) row.findViewById(R.id.title_text)).setText(
				title == null || title.length() == 0 ? context.getString(R.string.track_has_no_title) : title);
		((TextView) row.findViewById(R.id.date_text)).setText(item == null ? "" : dateText(item.getDate()));
		((TextView) row.findViewById(R.id.status_text)).setText(item == null ? "" : statusText(position, item.getUri()));
		return row;
	}

	private String dateText(String date) {
		Date parsed = DateParser.parse(date);
		if (parsed != null) {
			return DateUtils.formatDateTime(context, parsed.getTime(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
		}
		// Text that no known format parses is shown as it is, and a null date is shown as an empty
		// string.
		return date == null ? "" : date;
	}

	private String statusText(int position, String uri) {
		StringBuilder text = new StringBuilder();
		// Only the current row gets a player-state label, and the default branch covers Stopped.
		if (playlist.isCurrentIndex(position)) {
			switch (playlist.getPlayerState()) {
			case Playing:
				text.append(context.getString(R.string.playlist_row_playing));
				break;
			case Paused:
				text.append(context.getString(R.string.playlist_row_paused));
				break;
			case Preparing:
				text.append(context.getString(R.string.playlist_row_preparing));
				break;
			default:
				text.append(context.getString(R.string.playlist_row_current));
			}
		}
		AdapterListener info = cacheInfo();
		// The status is asked for only after hasItem confirms that the cache knows the uri.
		if (info != null && uri != null && info.hasItem(uri)) {
			append(text, info.getStatus(uri).getLabel(context));
			int savedPosition = info.getItemCode(uri);
			// A negative value means no saved position and is not shown.
			if (savedPosition >= 0) {
				append(text, context.getString(R.string.playlist_row_position, TimeFormatter.formatMillis(savedPosition)));
			}
		}
		return text.toString();
	}

	private static void append(StringBuilder text, String part) {
		if (part.length() > 0) {
			// Empty parts are skipped and the separator goes only between parts, so "Playing" and
			// "Ready" give "Playing · Ready".
			text.append(text.length() > 0 ? " · " : "").append(part);
		}
	}

	/**
	 * Marks uncached each track whose cached file is gone from the disk. Runs on CacheLoadTask's
	 * worker thread.
	 */
	void refreshCacheState() {
		AdapterListener info = cacheInfo();
		// Read once into a local, so a setPlaylist on the UI thread during the loop cannot switch
		// lists partway through.
		Playlist tracks = playlist;
		if (info == null || tracks == null) {
			return;
		}
		for (int i = 0; i < tracks.size(); i++) {
			String uri = tracks.getItem(i).getUri();
			// Only tracks marked cached are checked on disk. A missing file sets the track to
			// uncached with status READY.
			if (info.isCached(uri) && !new File(info.getFilePath(uri)).exists()) {
				info.setItemCached(uri, false);
				info.setStatus(uri, CacheStatus.READY);
			}
		}
	}
}
