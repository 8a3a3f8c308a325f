package com.ralvedex.maha;

/**
 * Where a playlist stands in its manager: loaded, expanded from its feed, saved, or failed.
 */
public enum PlaylistStatus {
	UNKNOWN, FRESH, STALE, NOT_FOUND, LOADING, CANCELLED_LOADING, ERROR_LOADING, EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
