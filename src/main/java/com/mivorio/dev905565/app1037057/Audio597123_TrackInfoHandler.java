/*
 * Callback for one item's track-info lookup on Audio597123: it fills the track fields, taking
 * title and description from the item and artist, album and year from the returned info, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev905565.app1037057;

final class Audio597123_TrackInfoHandler implements TrackInfoCallback {
	final AudioItem item;
	final Audio597123 audio;

	Audio597123_TrackInfoHandler(Audio597123 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		// A null info is allowed: the three fields become empty strings and the dialog still
		// opens.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}

		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Fields must all be set before updateTrackInfoFields reads them.
		this.audio.updateTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.hideLoadingIndicator();
		this.audio.showDialog(2);
	}
}
