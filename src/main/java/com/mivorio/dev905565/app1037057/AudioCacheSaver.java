package com.mivorio.dev905565.app1037057;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under the requested file name into that file, and answers with
 * exactly one SAVED or ERROR broadcast: AudioCacheService saves that file again only after it.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Names the worker thread; intents are handled one at a time on it.
     */
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on the channel that
     * AudioCacheService creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so this is due even when the save fails at once.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FILENAME");
        // Null when no map is registered under the name. The answer is then ERROR, and the file is
        // not touched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The notification is removed before the answer goes out.
        stopForeground(true);
        // The request's extras are copied back, so the receiver learns which file the answer is
        // for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.mivorio.dev905565.app1037057.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
