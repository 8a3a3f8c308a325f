package com.ralvedex.maha;

/**
 * The kind of source behind a track, named in each podcast's track-types array.
 * A FEED entry is an RSS feed that expanding the playlist replaces by its episodes.
 */
public enum TrackType {
	ASSET, LOCAL, REMOTE, LIVE_STREAM, FEED;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
