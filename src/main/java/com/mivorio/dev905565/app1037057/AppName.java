package com.mivorio.dev905565.app1037057;

import android.content.Context;

/**
 * The app's label, which the share text names when no track is playing.
 */
final class AppName {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private AppName() {
	}

	/** The string resource of the app's label. */
	static int getLabelResId(Context context) {
		// Returns 0 when the manifest label is a literal string rather than a string resource.
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * Takes the id from getLabelResId; getString throws when the id is not a string resource.
	 */
	static String getLabel(Context context, int labelResId) {
		return context.getString(labelResId);
	}
}
