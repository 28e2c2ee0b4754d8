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
    // Codes -1 and -3 keep the returned text for later use; -2 and any other code are ignored.
    switch (paramInt)
    {
    case -2: 
    default: 
      return;
    case -1: 
    case -3: 
      this.this$0.lastBadHtml = paramString;
      return;
    }
  }
}
