package com.mivorio.dev905565.app1037057;

/**
 * Same as TrackLookupAdapter, for the other activity. Only errors -3 and -1 keep the HTML.
 */
final class TrackLookupAdapter2 implements TrackInfoLoader.DownloadListener {
    final Audio597118 owner;

    final AudioItem item;

    TrackLookupAdapter2(Audio597118 activity, AudioItem data) {
        this.owner = activity;
        this.item = data;
    }

    @Override
    public void onResult(StreamInfo result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public void onError(String badHtml, int problem) {
        switch (problem) {
            // Other problem codes are ignored, and the stored HTML is left unchanged.
            case -3:
            case -1:
                this.owner.lastBadHtml = badHtml;
                break;
        }
    }
}
