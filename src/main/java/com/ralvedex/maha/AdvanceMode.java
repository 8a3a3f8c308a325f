package com.ralvedex.maha;

/**
 * Who moves a playlist's cursor: the user (MANUAL) or the end of a track (AUTOMATIC).
 */
public enum AdvanceMode {
	MANUAL, AUTOMATIC
}
