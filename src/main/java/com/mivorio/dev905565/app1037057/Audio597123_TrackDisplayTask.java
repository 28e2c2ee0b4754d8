/*
 * Runnable that shows an item's own title and description as track info on Audio597123, blanking
 * artist, album, year and the shoutcast field, then replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev905565.app1037057;

final class Audio597123_TrackDisplayTask implements Runnable {
	final AudioItem item;
	final Audio597123 audio;

	Audio597123_TrackDisplayTask(Audio597123 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.hideLoadingIndicator();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
