package com.mivorio.dev905565.app1037057;

final class Audio597123_TrackLookupAdapter implements TrackInfoLoader.DownloadListener {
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
	public final void onError(String message, int code) {
		// Only codes -1 and -3 keep the message as lastHtml; all other codes are ignored.
		switch (code) {
			case -3:
				this.audio.lastHtml = message;
				break;
			case -2:
			case 0:
			default:
				break;
			case -1:
				this.audio.lastHtml = message;
		}

	}
}
