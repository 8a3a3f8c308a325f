package com.ralvedex.maha;

/**
 * The order in which a playlist is played.
 */
public enum ShuffleMode {
	SEQUENTIAL, SHUFFLE
}
