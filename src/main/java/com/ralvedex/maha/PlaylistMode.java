package com.ralvedex.maha;

/**
 * How a playlist is configured: MANUAL playlists are built from the podcast's resource arrays.
 */
public enum PlaylistMode {
	MANUAL
}
