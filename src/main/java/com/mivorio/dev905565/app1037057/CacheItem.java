package com.mivorio.dev905565.app1037057;

/**
 * One entry of an AudioCacheMap: where a URL is downloaded to, whether it is kept in the cache,
 * its state and the saved playback position.
 */
public class CacheItem {
    // The names are saved in cache files and broadcast, so they must not change.
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean flagged;
    /**
     * Starts empty rather than null.
     */
    public String filePath = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A separate item, so changing the copy leaves the map's entry as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.flagged = flagged;
        item.filePath = filePath;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
