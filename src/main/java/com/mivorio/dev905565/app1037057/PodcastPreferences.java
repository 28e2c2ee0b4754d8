/*
 * Reads the chosen player type from the default shared preferences, or STREAM when none is stored.
 */
package com.mivorio.dev905565.app1037057;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's audio settings.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// A stored name that matches no PlayerType constant makes valueOf throw.
		return PlayerType.valueOf(name);
	}
}
