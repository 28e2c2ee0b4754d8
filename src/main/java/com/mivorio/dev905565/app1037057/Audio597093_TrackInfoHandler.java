package com.mivorio.dev905565.app1037057;

final class Audio597093_TrackInfoHandler
  implements TrackInfoCallback
{
  final Audio597093 this$0;
  final AudioItem val$item;

  Audio597093_TrackInfoHandler(Audio597093 paramAudio597093, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio597093;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Closes the progress dialog before switching to the track info dialog.
    this.this$0.removeDialog(Audio597093.DIALOG_GET_TRACK_INFO);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null result still shows the dialog, with blank artist, album and year.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is always blank for a plain audio item.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.refreshTrackInfoViews();
    this.this$0.showDialog(Audio597093.DIALOG_TRACK_INFO);
  }
}
