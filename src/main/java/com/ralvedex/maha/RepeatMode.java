package com.ralvedex.maha;

/**
 * What happens at the end of a track.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
