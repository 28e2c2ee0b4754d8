package com.mivorio.dev905565.app1037057;

/**
 * Passes StreamInfoTask results for one live item to the owner.
 */
final class Audio597093_TrackLookupAdapter
  implements StreamInfoTask.Listener
{
  final Audio597093 owner;
  final AudioItem item;

  Audio597093_TrackLookupAdapter(Audio597093 activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamInfo result)
  {
    // The item goes along with the result, so the owner can combine its title and description with
    // the stream data.
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // ERROR_NOT_STATUS_PAGE and ERROR_HTTP keep the stream url for later use; ERROR_IO and any
    // other code are ignored.
    switch (code)
    {
    case StreamInfoTask.ERROR_IO: 
    default: 
      return;
    case StreamInfoTask.ERROR_NOT_STATUS_PAGE: 
    case StreamInfoTask.ERROR_HTTP: 
      this.owner.lastFailedUrl = url;
      return;
    }
  }
}
