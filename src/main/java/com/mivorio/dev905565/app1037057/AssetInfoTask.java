/*
 * Reads the tags of one asset's byte range with MediaMetadataRetriever off the main thread, then
 * hands the TrackInfo to the callback on the main thread. If the data source cannot be set, the
 * callback gets null.
 */
package com.mivorio.dev905565.app1037057;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset for the callback, and closes the asset.
 */
class AssetInfoTask extends ActionTask<AssetFileDescriptor, TrackInfo> {

	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
		AssetFileDescriptor asset = assets[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick the asset's own bytes out of the descriptor.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		} catch (RuntimeException e) {
			// Not a media file
			e.printStackTrace();
			TrackInfo.release(retriever);
			return null;
		} finally {
			// The finally closes the asset on both paths, before TrackInfo.read runs, so read
			// works only from the retriever.
			try {
				asset.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return TrackInfo.read(retriever);
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
