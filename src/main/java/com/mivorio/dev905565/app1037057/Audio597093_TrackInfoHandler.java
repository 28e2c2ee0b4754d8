/*
 * Receives a track info lookup result for an item and fills the owner's fields from it. The title
 * and description always come from the item, while artist, album and year come from the result, or
 * are left empty when it is null. It then closes the progress dialog and loading indicator and
 * shows the info dialog.
 */
package com.mivorio.dev905565.app1037057;

final class Audio597093_TrackInfoHandler
  implements TrackInfoCallback
{
  final Audio597093 owner;
  final AudioItem item;

  Audio597093_TrackInfoHandler(Audio597093 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.owner.removeDialog(Audio597093.DIALOG_GET_TRACK_INFO);
    this.owner.resetTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.owner.trackInfoArtist = info.artist;
      this.owner.trackInfoAlbum = info.album;
      this.owner.trackInfoYear = info.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoFields();
    this.owner.showingTrackInfo = true;
    this.owner.hideLoadingIndicator();
    this.owner.showDialog(Audio597093.DIALOG_TRACK_INFO);
  }
}
