package com.mivorio.dev905565.app1037057;

final class Audio597093_TrackLookupAdapter
  implements TrackInfoLoader.DownloadListener
{
  final Audio597093 this$0;
  final AudioItem val$item;

  Audio597093_TrackLookupAdapter(Audio597093 paramAudio597093, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio597093;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onResult(StreamInfo paramAudioResult)
  {
    this.this$0.showTrackInfo(this.val$item, paramAudioResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // ERROR_NOT_STATUS_PAGE and ERROR_HTTP keep the returned text for later use; ERROR_IO and any
    // other code are ignored.
    switch (paramInt)
    {
    case StreamInfoTask.ERROR_IO: 
    default: 
      return;
    case StreamInfoTask.ERROR_NOT_STATUS_PAGE: 
    case StreamInfoTask.ERROR_HTTP: 
      this.this$0.lastBadHtml = paramString;
      return;
    }
  }
}
