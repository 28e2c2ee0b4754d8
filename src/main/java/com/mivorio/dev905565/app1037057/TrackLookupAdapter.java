package com.mivorio.dev905565.app1037057;

/**
 * Forwards track lookup results to the owning activity for the given item; errors only record the
 * offending HTML and never show anything.
 */
final class TrackLookupAdapter implements TrackInfoLoader.DownloadListener {
    final Audio597108 owner;

    final AudioItem item;

    TrackLookupAdapter(Audio597108 activity, AudioItem data) {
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
            // Only problems -3 and -1 keep the HTML; every other code is silently ignored.
            case -3:
            case -1:
                this.owner.lastBadHtml = badHtml;
                break;
        }
    }
}
