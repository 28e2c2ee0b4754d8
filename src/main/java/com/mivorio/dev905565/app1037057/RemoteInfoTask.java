package com.mivorio.dev905565.app1037057;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given its URL, for the callback.
 */
class RemoteInfoTask extends ActionTask<String, TrackInfo> {

	private final TrackInfoCallback callback;

	RemoteInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL is used.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
		} catch (RuntimeException e) {
			// Unreachable, or not a media file
			e.printStackTrace();
			// Released here because TrackInfo.read, which otherwise releases it, is not reached.
			TrackInfo.release(retriever);
			return null;
		}
		return TrackInfo.read(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// A null from a failed read is passed on as is.
		callback.onTrackInfo(info);
	}
}
