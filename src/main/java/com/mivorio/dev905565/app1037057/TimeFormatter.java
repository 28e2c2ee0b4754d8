package com.mivorio.dev905565.app1037057;

import java.util.Locale;

/**
 * Formats play times.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/** Milliseconds as minutes and seconds, "m:ss". */
	static String format(int millis) {
		// Truncates partial seconds and never wraps into hours: 3725000 gives "62:05".
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
