/*
 * Reports a failed track-info lookup to the user through the given activity.
 */
package com.mivorio.dev905565.app1037057;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast.
 */
final class Audio600548_TrackErrorTask implements Runnable {
	final Audio600548 outer;
	Audio600548_TrackErrorTask(Audio600548 activity) {
		outer = activity;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
