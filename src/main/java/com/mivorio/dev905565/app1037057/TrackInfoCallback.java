package com.mivorio.dev905565.app1037057;

/**
 * Receives the tags of a track on the main thread; null when they could not be read.
 */
interface TrackInfoCallback {
	/**
	 * info is null when the tags could not be read; implementations must allow for it.
	 */
	void onTrackInfo(TrackInfo info);
}
