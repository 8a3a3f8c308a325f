package com.ralvedex.maha;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as m:ss or h:mm:ss, and download sizes through the format strings that
 * the screens pass.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** A time in milliseconds. */
	public static String formatMillis(int millis) {
		return formatSeconds(millis / 1000);
	}

	/** A time in seconds. */
	public static String formatSeconds(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format(Locale.US, "%d:%02d", minutes, secs);
	}

	/** Fills format's %1$s and %2$s with the downloaded and the total size. */
	public static String formatProgress(Context context, long done, long total, String format) {
		return String.format(format, Formatter.formatFileSize(context, done), Formatter.formatFileSize(context, total));
	}

	/** Fills format's %1$s with the downloaded size, when the total is unknown. */
	public static String formatBytes(Context context, long done, String format) {
		return String.format(format, Formatter.formatFileSize(context, done));
	}

	/** Bytes as a progress bar value, in kilobytes. */
	public static int toProgressValue(long bytes) {
		return (int) (bytes / 1024);
	}
}
