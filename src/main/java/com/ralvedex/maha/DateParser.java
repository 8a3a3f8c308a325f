package com.ralvedex.maha;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates that feeds and the podcasts' arrays hold: RFC 822 (with or without the
 * weekday and seconds, with a zone name or offset) and ISO 8601 or plain yyyy-MM-dd.
 */
public final class DateParser {
	private static final String[] FORMATS = {
		"EEE, d MMM yyyy HH:mm:ss Z",
		"EEE, d MMM yyyy HH:mm:ss z",
		"EEE, d MMM yyyy HH:mm Z",
		"EEE, d MMM yyyy HH:mm z",
		"d MMM yyyy HH:mm:ss Z",
		"d MMM yyyy HH:mm:ss z",
		"d MMM yyyy HH:mm Z",
		"d MMM yyyy HH:mm z",
		"EEE, d MMM yyyy",
		"d MMM yyyy",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mmXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd",
	};

	private DateParser() {
	}

	/** The date, or null when the text is null or in none of the known forms. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String trimmed = text.trim();
		for (String format : FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(trimmed, position);
			if (date != null && position.getIndex() == trimmed.length()) {
				return date;
			}
		}
		return null;
	}
}
