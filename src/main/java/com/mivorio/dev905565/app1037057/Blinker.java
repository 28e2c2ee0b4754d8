package com.mivorio.dev905565.app1037057;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second until stopped.
 */
final class Blinker {

	private static final long INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable blink;

	Blinker(final Runnable step) {
		blink = new Runnable() {
			@Override
			public void run() {
				step.run();
				// Reposts itself after each step, so steps are 500 ms apart plus the time a step
				// takes.
				handler.postDelayed(this, INTERVAL);
			}
		};
	}

	void start() {
		// Removes a pending run first, so starting twice never runs two chains.
		handler.removeCallbacks(blink);
		handler.post(blink);
	}

	void stop() {
		handler.removeCallbacks(blink);
	}
}
