/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev905565.app1037057;

import android.widget.Toast;

final class Audio597123_TrackErrorTask implements Runnable {
	final Audio597123 audio;

	Audio597123_TrackErrorTask(Audio597123 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
