package com.mivorio.dev905565.app1037057;

/**
 * Forwards track lookup results to the owning activity for the given item; errors only record the
 * offending url and never show anything.
 */
final class TrackLookupAdapter implements StreamInfoTask.Listener {
    final Audio597108 owner;

    final AudioItem item;

    TrackLookupAdapter(Audio597108 owner, AudioItem item) {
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
            // Only these two codes keep the url; every other code is silently ignored.
            case StreamInfoTask.ERROR_HTTP:
            case StreamInfoTask.ERROR_NOT_STATUS_PAGE:
                this.owner.lastFailedUrl = url;
                break;
        }
    }
}
