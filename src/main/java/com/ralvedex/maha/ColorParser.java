package com.ralvedex.maha;

import android.graphics.Color;

/**
 * Parses colour strings for the screens' text.
 */
public final class ColorParser {
	private ColorParser() {
	}

	/**
	 * A "#rrggbb" or "#aarrggbb" colour.
	 * @throws IllegalArgumentException when the text is not a colour
	 */
	public static int parseColor(String text) {
		return Color.parseColor(text);
	}
}
