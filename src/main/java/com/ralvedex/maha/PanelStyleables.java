package com.ralvedex.maha;

/**
 * The styleable attributes that SlidingPanel reads from its layout.
 */
final class PanelStyleables {
	/** Index 0 is the animation duration in milliseconds. */
	static final int[] SlidingPanel = R.styleable.SlidingPanel;

	private PanelStyleables() {
	}
}
