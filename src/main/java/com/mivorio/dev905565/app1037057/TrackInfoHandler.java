/*
 * Handles a track-info result for Audio597108. It removes dialog 3, fills the track fields from
 * the item and the result, refreshes them, hides the loading indicator and shows dialog 2.
 */
package com.mivorio.dev905565.app1037057;

final class TrackInfoHandler implements TrackInfoCallback {
    final Audio597108 owner;

    final AudioItem item;

    TrackInfoHandler(Audio597108 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);

        this.owner.resetTrackInfo();

        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves the artist, album and year blank, and the dialog still shows the
        // item's title and description.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        this.owner.updateTrackInfoFields();
        this.owner.showingTrackInfo = true;
        // The indicator is hidden only after the fields are refreshed.
        this.owner.hideLoadingIndicator();

        this.owner.showDialog(2);
    }
}
