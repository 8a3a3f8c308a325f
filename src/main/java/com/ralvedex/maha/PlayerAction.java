package com.ralvedex.maha;

/**
 * Actions that the audio player may or may not support in its current state.
 */
public enum PlayerAction {
	SEEK_TO
}
