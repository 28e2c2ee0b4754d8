package com.mivorio.dev905565.app1037057;

/**
 * Records the URL that failed only for error codes -1 and -3; other codes are ignored.
 */
final class Audio600548_TrackLookupAdapter implements TrackInfoLoader.DownloadListener {
	final Audio600548 outer;
	final AudioItem item;
	Audio600548_TrackLookupAdapter(Audio600548 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void onResult(StreamInfo audioResult) {
		outer.showTrackInfo(item, audioResult);
	}
	@Override
	public final void onError(String strURL, int nError) {
		if (nError == -1 || nError == -3) {
			outer.lastFailedUrl = strURL;
		}
	}
}
