/*
 * Bridges a StreamInfoTask lookup for one item back to Audio597123: a result goes to showTrackInfo
 * together with that item.
 */
package com.mivorio.dev905565.app1037057;

final class Audio597123_TrackLookupAdapter implements StreamInfoTask.Listener {
	final AudioItem item;
	final Audio597123 audio;

	Audio597123_TrackLookupAdapter(Audio597123 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_NOT_STATUS_PAGE and ERROR_HTTP keep the url as lastFailedUrl; all other codes
		// are ignored.
		switch (code) {
			case StreamInfoTask.ERROR_HTTP:
				this.audio.lastFailedUrl = url;
				break;
			case StreamInfoTask.ERROR_IO:
			case 0:
			default:
				break;
			// No break follows because this case is the last in the switch.
			case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
				this.audio.lastFailedUrl = url;
		}

	}
}
