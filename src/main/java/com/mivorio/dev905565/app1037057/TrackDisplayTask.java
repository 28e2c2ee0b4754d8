/*
 * A Runnable that replaces dialog 3 with dialog 2 on Audio597108, filling the track-info fields
 * from the item alone. Only the title and description come from the item, and the other fields are
 * blank.
 */
package com.mivorio.dev905565.app1037057;

final class TrackDisplayTask implements Runnable {
    final Audio597108 owner;

    final AudioItem item;

    TrackDisplayTask(Audio597108 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);

        this.owner.resetTrackInfo();
        this.owner.hideLoadingIndicator();

        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // The view is refreshed after every field is assigned, so dialog 2 opens with these
        // values.
        this.owner.updateTrackInfoFields();
        this.owner.showingTrackInfo = true;

        this.owner.showDialog(2);
    }
}
