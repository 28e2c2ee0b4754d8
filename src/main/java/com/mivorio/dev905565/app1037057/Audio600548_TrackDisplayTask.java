/*
 * Fills the activity's track fields from the audio item alone, with artist, album, year and
 * shoutcast blank, then hides the loading indicator and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev905565.app1037057;

final class Audio600548_TrackDisplayTask implements Runnable {
	final Audio600548 outer;
	final AudioItem item;
	Audio600548_TrackDisplayTask(Audio600548 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.hideLoadingIndicator();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
