/*
 * Passes a stream-info lookup result for one item on to the activity's showTrackInfo.
 */
package com.mivorio.dev905565.app1037057;

final class Audio600548_TrackLookupAdapter implements StreamInfoTask.Listener {
	final Audio600548 outer;
	final AudioItem item;
	Audio600548_TrackLookupAdapter(Audio600548 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void onResult(StreamInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}
	@Override
	public final void onError(String url, int code) {
		// Only these two codes record the URL in lastFailedUrl; other codes are ignored.
		if (code == StreamInfoTask.ERROR_NOT_STATUS_PAGE || code == StreamInfoTask.ERROR_HTTP) {
			outer.lastFailedUrl = url;
		}
	}
}
