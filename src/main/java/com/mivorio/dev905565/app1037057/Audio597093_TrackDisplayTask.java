package com.mivorio.dev905565.app1037057;

final class Audio597093_TrackDisplayTask
  implements Runnable
{
  final Audio597093 this$0;
  final AudioItem val$item;

  Audio597093_TrackDisplayTask(Audio597093 paramAudio597093, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio597093;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Shows the item's own title and description with every other field blank, without any fetched
    // track details.
    this.this$0.removeDialog(Audio597093.DIALOG_GET_TRACK_INFO);
    this.this$0.resetTrackInfo();
    this.this$0.refreshTrackInfoViews();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(Audio597093.DIALOG_TRACK_INFO);
  }
}
