/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, year and Shoutcast set to empty. The progress dialog and loading indicator are closed
 * first, and the fields are updated before the info dialog opens.
 */
package com.mivorio.dev905565.app1037057;

final class Audio597093_TrackDisplayTask
  implements Runnable
{
  final Audio597093 owner;
  final AudioItem item;

  Audio597093_TrackDisplayTask(Audio597093 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio597093.DIALOG_GET_TRACK_INFO);
    this.owner.resetTrackInfo();
    this.owner.hideLoadingIndicator();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoFields();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio597093.DIALOG_TRACK_INFO);
  }
}
