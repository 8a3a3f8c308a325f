package com.ralvedex.maha;

import android.content.Context;

/**
 * What happens at the end of a track.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS;

	/** The mode that a list screen's setRepeatMode stored last, or OFF when none is stored. */
	static RepeatMode saved(Context context) {
		String name = context.getSharedPreferences("com.ralvedex.maha.SoundBoardActivity", Context.MODE_PRIVATE)
				.getString("REPEAT_MODE", null);
		return name != null ? valueOf(name) : OFF;
	}
}
