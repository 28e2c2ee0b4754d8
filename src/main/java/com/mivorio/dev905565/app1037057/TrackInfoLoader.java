package com.mivorio.dev905565.app1037057;

/**
 * Holds the listener of a stream status lookup.
 */
final class TrackInfoLoader {

	private TrackInfoLoader() {
	}

	/** Called on the main thread: onError, if any, comes before onResult. */
	interface DownloadListener {
		void onResult(StreamInfo info);

		/** The stream URL and StreamInfoTask's ERROR_ code. */
		void onError(String url, int code);
	}
}
