package com.mivorio.dev905565.app1037057;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file that queued it
 * (AUDIO_CACHE_FILENAME) when that file is no longer the current one. The reply echoes the
 * request's extras, so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Due for each intent, since the service is started in the foreground. It shares the
        // saver's notification text but uses its own id.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.KEY");
        String result = "ERROR";
        try {
            // The map stays registered after the service switches files; otherwise it is read
            // from its file, and a file that does not exist yet starts empty.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Path, flag and state are all set before the save. Each setter reports to the map's
            // status listener, if it has one.
            map.setFilePath(key, intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.PATH"));
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Goes through FILE_LOCK inside save, so it cannot interleave with AudioCacheSaver
            // writing the same file.
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev905565.app1037057.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
