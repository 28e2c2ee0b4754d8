package com.mivorio.dev905565.app1037057;

/**
 * Same as TrackLookupAdapter, for the other activity. Only ERROR_HTTP and ERROR_NOT_STATUS_PAGE keep
 * the url.
 */
final class TrackLookupAdapter2 implements StreamInfoTask.Listener {
    final Audio597118 owner;

    final AudioItem item;

    TrackLookupAdapter2(Audio597118 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(StreamInfo result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public void onError(String url, int code) {
        switch (code) {
            // Other codes are ignored, and the stored url is left unchanged.
            case StreamInfoTask.ERROR_HTTP:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                this.owner.lastFailedUrl = url;
                break;
        }
    }
}
