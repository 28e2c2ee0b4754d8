package com.mivorio.dev905565.app1037057;

/**
 * Implemented by AudioCacheService; clients hear about cache item state changes through the
 * StatusListener.
 */
public interface AudioCacheControl {
    interface StatusListener {
        /**
         * Called after any change to the item under key, progress and flag included, not only
         * state changes.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
