package com.ralvedex.maha;

/**
 * How an episode is played by default: streamed, or downloaded before playing.
 */
public enum PlayMode {
	STREAM, DOWNLOAD
}
