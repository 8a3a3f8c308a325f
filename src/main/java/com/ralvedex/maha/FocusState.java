package com.ralvedex.maha;

/**
 * Whether the audio service holds audio focus.
 */
public enum FocusState {
	NoFocus, Focused
}
