package com.ralvedex.maha;

/**
 * The audio player's state; its name travels in broadcasts and preferences.
 */
public enum PlayerState {
	Playing, Paused, Preparing, Stopped
}
