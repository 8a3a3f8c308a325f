package com.ralvedex.maha;

/**
 * Whether a playlist file job has been cancelled.
 */
public enum CancelState {
	NONE, CANCELLED
}
