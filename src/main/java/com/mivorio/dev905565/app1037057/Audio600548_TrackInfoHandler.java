/*
 * Receives track info for one audio item and shows it in dialog 2, taking title and description
 * from the item and artist, album and year from the info.
 */
package com.mivorio.dev905565.app1037057;

final class Audio600548_TrackInfoHandler implements TrackInfoCallback {
	final Audio600548 outer;
	final AudioItem item;
	Audio600548_TrackInfoHandler(Audio600548 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackTitle = item.title;
		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.hideLoadingIndicator();
		outer.showDialog(2);
	}
}
