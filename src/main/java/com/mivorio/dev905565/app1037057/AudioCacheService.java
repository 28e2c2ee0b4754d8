/*
 * Keeps a current AudioCacheMap of audio items keyed by URI, tied to a named cache file, and
 * drives helper services to download files (FileDownloader), read and write the map
 * (AudioCacheLoader, AudioCacheSaver) and record downloads that belong to another cache file
 * (AudioCacheUpdater). Requests arrive through the bound AudioCacheControl methods or through
 * onStartCommand actions. Helpers report back by local broadcasts, which the four inner receivers
 * registered in onCreate turn into map updates, pending-download bookkeeping and app-level
 * broadcasts. A static registry maps cache file names to maps, and startSaver registers a map
 * under its name before starting a save. Status changes stamp lastChangeTime, and when the last
 * pending download finishes, or on destroy, the map is saved if that stamp is newer than the last
 * save.
 */
package com.mivorio.dev905565.app1037057;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheControl so a client bound through the ServiceBinder returned by onBind can
 * call the public download, delete and item methods directly instead of sending intents.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM do nothing there, so sending them
     * only starts the service, which runs onCreate the first time.
     */
    public static final String START = "com.mivorio.dev905565.app1037057.AudioCache.action.START";
    /**
     * Actions of the broadcasts this service sends to the app through LocalBroadcastManager, each
     * with CATEGORY_DEFAULT.
     */
    public static final String DOWNLOADED_ACTION = "com.mivorio.dev905565.app1037057.AudioCache.broadcast.DOWNLOADED";
    public static final String DOWNLOADING_ACTION = "com.mivorio.dev905565.app1037057.AudioCache.broadcast.DOWNLOADING";
    public static final String DELETED_ACTION = "com.mivorio.dev905565.app1037057.AudioCache.broadcast.DELETED";
    public static final String ERROR_ACTION = "com.mivorio.dev905565.app1037057.AudioCache.broadcast.ERROR";
    public static final String DOWNLOAD = "com.mivorio.dev905565.app1037057.AudioCache.action.DOWNLOAD";
    public static final String DELETE = "com.mivorio.dev905565.app1037057.AudioCache.action.DELETE";
    /**
     * Extra holding a PendingIntent that is sent once the download finishes, but only when the
     * AUTOPLAY extra is true.
     */
    public static final String AUTOPLAY_INTENT = "com.mivorio.dev905565.app1037057.extra.AUTOPLAY_INTENT";
    /**
     * Read from a DOWNLOAD intent; it only decides whether an existing cached file short-circuits
     * the download, and the request sent to FileDownloader always carries false.
     */
    public static final String OVERWRITE = "com.mivorio.dev905565.app1037057.extra.OVERWRITE";
    public static final String AUTOPLAY = "com.mivorio.dev905565.app1037057.extra.AUTOPLAY";
    public static final String LOADED_ACTION = "com.mivorio.dev905565.app1037057.AudioCache.broadcast.LOADED";
    public static final String ALREADY_IN_CACHE_ACTION = "com.mivorio.dev905565.app1037057.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String STATUS_ACTION = "com.mivorio.dev905565.app1037057.AudioCache.broadcast.STATUS_CHANGE";
    public static final String SAVED_ACTION = "com.mivorio.dev905565.app1037057.AudioCache.broadcast.SAVED";
    public static final String CANCELLED_ACTION = "com.mivorio.dev905565.app1037057.AudioCache.broadcast.CANCELLED";
    public static final String LOAD_CACHE = "com.mivorio.dev905565.app1037057.AudioCache.action.LOAD_CACHE";
    public static final String SAVE_CACHE = "com.mivorio.dev905565.app1037057.AudioCache.action.SAVE_CACHE";
    public static final String SET_ITEM = "com.mivorio.dev905565.app1037057.AudioCache.action.SET_ITEM";
    /**
     * Marks a loader request whose result is merged into the current map and whose file is then
     * deleted; the loader receiver branches on it for LOADED, ERROR and FILE_NOT_FOUND.
     */
    public static final String MERGE_AND_DELETE = "com.mivorio.dev905565.app1037057.extra.MERGE_AND_DELETE";

    /**
     * Name of the cache file the current map belongs to; empty until setCurrentFile runs, and
     * copied into every download and cancel request so the downloader receiver can tell whether a
     * broadcast belongs to the current file.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save finishes; the saver receiver loads it on every outcome
     * and clears it, and loadFile clears it when it starts that same file.
     */
    private String nextFilename = "";
    /**
     * Name of the main load in progress; loadFile refuses to start a second load of the same name
     * until the loader receiver clears it on completion, cancel, error or file-not-found.
     */
    private String loadingFilename;
    /**
     * Name of the save in progress; startSaver skips a new save of the same name until the saver
     * receiver clears it.
     */
    private String savingFilename;
    /**
     * URIs this service has started or seen downloading; set back to null whenever it empties, and
     * isPending treats null as empty.
     */
    private Set<String> pendingUrls;
    /**
     * Downloads started and not yet finished; the foreground notification stays up while it is
     * above zero, and every decrement clamps it at zero.
     */
    private int pendingCount;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Millisecond timestamps compared by hasChanged; lastSaveTime is set only when a save of
     * savingFilename succeeds.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Called after the local STATUS broadcast for each status change; may be null.
     */
    private AudioCacheControl.StatusListener externalListener;

    /**
     * Shared by every map this service creates or adopts: a removed entry whose file was deleted
     * is announced as DELETED, otherwise as an ERROR carrying the path.
     */
    private AudioCacheMap.EntryRemovalListener removalListener = new AudioCacheMap.EntryRemovalListener() {
        @Override
        public void onEntryRemoved(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The current map; replaced by switchCache and by merge loads, and null only after onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(removalListener);
    LocalBroadcastManager broadcastManager;

    /**
     * Attached to every current map; each change both marks the cache dirty and is rebroadcast.
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // record the change so the cache gets saved later
            lastChangeTime = System.currentTimeMillis();

            // notify app
            Intent intent = new Intent();
            // The STATUS extra carries the enum constant's name, for example "DOWNLOADING", so
            // receivers compare strings rather than enum values.
            intent.setAction(AudioCacheService.STATUS_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // notify external listener/client
            if (externalListener != null) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Static, so it is shared by everything in the process and outlives a single service instance;
     * a ConcurrentHashMap, which tolerates concurrent reads and writes. Created lazily by the
     * first registerCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty key is ignored; a null map removes the entry for the key instead of storing
     * null.
     */
    public static void registerCache(String cacheKey, AudioCacheMap map) {
        if (cacheKey == null || cacheKey.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(cacheKey, map);
            }
            else {
                cacheMaps.remove(cacheKey);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when the name
     * has no map.
     */
    public static AudioCacheMap getCache(String cacheKey) {
        return (cacheKey == null || cacheKey.length() <= 0 || cacheMaps == null) ? null : cacheMaps.get(cacheKey);
    }

    /**
     * Saves the current file only when a status change is newer than the last successful save;
     * startSaver adds its own checks on the name and on a save already running.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            long timeSetDirty = System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Persists a per-file flag under the key "notfound_" plus the file name in the
     * "AudioCacheService" preferences, which loadAndMerge reads to skip files already merged or
     * missing; apply() writes in the background, and null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences(
                            "AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is registered under that name just before
     * the saver starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // the last condition skips the save while a save of the same file is already in progress
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.FILENAME", filename);
            // Set before the start call, so a second request for the same file made before the
            // saver reports back is skipped by the check above.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * If the registry has no map for the file, a fresh map becomes current at once, holding the
     * current entries when asked to merge, and the file's contents arrive later through the
     * loader. Otherwise the registered map is adopted and its listeners are rewired to this
     * service.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null) {
            AudioCacheMap previousMap = cacheMap;
            cacheMap = new AudioCacheMap(removalListener);
            // The constructor only takes the removal listener, so the status listener must be
            // attached here or changes to the new map would neither mark the cache dirty nor be
            // broadcast.
            cacheMap.statusListener = statusListener;
            if (merge && previousMap != null) {
                cacheMap.mergeFrom(previousMap);
            }
            // Registered before the load starts, so when LOADED arrives, switchCache for the same
            // name finds a map and adopts it instead of starting another load.
            registerCache(filename, cacheMap);
            loadFile(filename);
        }
        else {
            newMap.removalListener = removalListener;
            newMap.statusListener = statusListener;
            // Skips the merge when the registered map already is the current one, so a map is
            // never merged into itself.
            if (merge && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set in both branches, after the map has been chosen.
        currentFilename = filename;
    }

    /**
     * Example: a change stamped at 1000 and a save at 900 give true; once SAVED is received at
     * 1200 this is false until the next status change.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so every call shares one builder; download clears its text and
     * progress broadcasts set the file name and progress. The channel id matches the channel
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A set, so a URI is held at most once however often it is added.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * The generic error form: FILE is empty and no ERROR_MESSAGE is attached, unlike
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905565.app1037057.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores a null or empty name and a name already loading; the load is started as an ordinary
     * service, not a foreground one.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clearing nextFilename here keeps the saver receiver from loading the same file a
            // second time once the pending save finishes.
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * Set the progress for the specified item.
     */
    public final void setItemProgress(String fromUri, int progress) {
        // cacheMap is null only after onDestroy, so item updates made after that are dropped.
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    /**
     * Set the flag for the specified item.
     */
    public final void setItemFlag(String fromUri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fromUri, flag);
        }
    }

    /**
     * Set the status for the specified item.
     */
    public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(fromUri, state);
        }
    }

    /**
     * Sent both for downloads finished under the current file and for downloads the updater
     * recorded in another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.DOWNLOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev905565.app1037057.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both by the removal listener and by deleteCached once an asynchronous delete succeeds.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.DELETED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev905565.app1037057.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String fromUri) {
        return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri));
    }

    /**
     * Download the requested file without overwriting and without autoplay.
     *
     * @param fromUri The URI to download
     */
    public final boolean queueDownload(String fromUri) {
        // The result is download's: true when the URI is already pending, already cached with its
        // file present, or a download was started.
        return download(fromUri, false, false, null);
    }

    /**
     * Cancel a file download.
     */
    public final void cancelDownload(String fromUri) {
        // Nothing is cancelled here directly; the item's state changes only when FileDownloader
        // broadcasts CANCELLED and the downloader receiver handles it.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheState state = cacheMap.getState(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            // Cancel only if the file is queued or being downloaded.
            Intent intent = new Intent("com.mivorio.dev905565.app1037057.FileDownloader.action.CANCEL",
                    null,
                    this.getApplicationContext(),
                    FileDownloader.class
            );
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.TIMESTAMP", System.currentTimeMillis());
            // Carries the current cache file name, as the download request does.
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }

    public final boolean deleteCached(final String fromUri) {
        // False means nothing was done: no map, no URI, no network, or the URI is not marked
        // cached. True means the item was handled or a delete is under way, not that the file is
        // already gone.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtils.isNetworkAvailable() || !cacheMap.isCached(fromUri)) {
            return false;
        }
        final String path = cacheMap.getFilePath(fromUri);
        if (path == null || path.length() <= 0) {
            // A cached item with no stored path returns true without changing the item.
            return true;
        }
        final File file = new File(path);
        boolean exists = file.exists();
        if (!exists) {
            // the file is already gone, so the item is no longer cached
            cacheMap.setFlag(fromUri, false);
            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            return true;
        }
        // The delete runs asynchronously. The flag and state change only after the file is really
        // gone, and a failure leaves the item marked cached. The map is held here, since onDestroy
        // clears the field.
        final AudioCacheMap map = cacheMap;
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleteResult(boolean success) {
                if (success) {
                    map.setFlag(fromUri, false);
                    map.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastDeleted(fromUri, path);
                }
                else {
                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        task.execute(path);
        return true;
    }

    public final CacheItem getItem(String filename) {
        // Returns CacheItem.empty() instead of null once the map is gone.
        return (cacheMap != null) ? cacheMap.getItem(filename) : CacheItem.empty();
    }

    public final boolean isTracked(String filename) {
        return (cacheMap != null) ? cacheMap.isTracked(filename) : false;
    }

    public final boolean isCached(String filename) {
        return (cacheMap != null) ? cacheMap.isCached(filename) : false;
    }

    public final String getFilePath(String filename) {
        // Returns an empty string once the map is gone.
        return (cacheMap != null) ? cacheMap.getFilePath(filename) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905565.app1037057.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads; both carry only the file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.CANCELLED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905565.app1037057.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev905565.app1037057.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev905565.app1037057.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false only when there is no map, the URI is null or empty, or the network is
     * unavailable; isPending is checked first and is false for a null URI, so a null URI still
     * reaches the false branch.
     */
    public final boolean download(
            String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent
    ) {
        if (isPending(fromUri)) {
            return true;
        }
        // The builder is shared, so the empty text clears any file name left by an earlier
        // progress update.
        Notification notification = getNotificationBuilder()
                .setContentText("") // don't display filename
                .build();
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // Without overwrite, a cached item whose file still exists is reset to READY and reported
        // as ALREADY_IN_CACHE; if the file has vanished, execution falls through and downloads it
        // again.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String path = cacheMap.getFilePath(fromUri);
            File file = new File(path);
            boolean exists = file.exists();
            if (exists) {
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                // notify that the file is already in the cache
                Intent intent = new Intent();
                intent.setAction(AudioCacheService.ALREADY_IN_CACHE_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev905565.app1037057.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        if (NetworkUtils.isNetworkAvailable()) {
            // The state is set to QUEUED before the request leaves, which lets cancelDownload act
            // on it right away.
            cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
            File dir = new File(cacheMap.getDirectory());
            // The result is ignored; an existing directory is fine.
            dir.mkdirs(); // ensure dir exists
            // The map picks the destination and stores it, so TO_PATH below reads back the same
            // path.
            String filePath = cacheMap.createFilePath(fromUri);
            cacheMap.setFilePath(fromUri, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.TO_PATH", cacheMap.getFilePath(fromUri));
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(AUTOPLAY, autoplay);
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra(AUTOPLAY_INTENT, autoplayIntent);
            }
            intent.putExtra(OVERWRITE, false);
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html"); // exclude html
            intent.putStringArrayListExtra("com.mivorio.dev905565.app1037057.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            // The count rises only for a download that really starts, since every decrement
            // happens in the receivers; the last one to finish drops the foreground notification.
            ++pendingCount;
            // Called on every download with the same notification id, so the notification is
            // replaced rather than stacked, and the service is in the foreground before the
            // downloader starts.
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            // Added after the start, so a repeat request for this URI now returns true at the top
            // without starting a second download.
            addPending(fromUri);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Loads the given cache file so that it is merged into the current cache and then deleted.
     *
     * @param filename
     */
    public final void loadAndMerge(String filename) {
        // Both flagged files and the current file are skipped, so a file already merged or found
        // missing is not requested again.
        if (filename.length() > 0) {
            boolean markedNotFound = false;
            if (filename.length() > 0) {
                // don't bother with read if filename is empty
                SharedPreferences prefs =
                        getSharedPreferences(
                                "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    final String key = "notfound_" + filename;
                    markedNotFound = prefs.getBoolean(key, false);
                }
            }
            // don't keep reloading files that don't exist
            if (!markedNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev905565.app1037057.extra.FILENAME", filename);
                // loadingFilename is not set for these loads, so they run alongside a main load
                // and are not deduplicated by loadFile.
                intent.putExtra(MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Switches to the cache stored in the given file, saving the previous cache first.
     *
     * @param filename The cache file to switch to.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Setting the name that is already current does nothing.
                if (!filename.equals(currentFilename)) {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        // Registered explicitly because startSaver skips registration when a save
                        // of that file is already running, and the registry entry lets a later
                        // switch back adopt this map instead of reloading it.
                        registerCache(currentFilename, cacheMap);
                        saveCache(currentFilename); // save the cache associated with the previous file
                        // Moving from one named file to another starts the new file without the
                        // previous entries, which stay with the saved file.
                        switchCache(filename, false);
                    }
                    else {
                        // With no named file yet, the entries gathered so far are merged into the
                        // new file's map rather than left behind in an unnamed map.
                        switchCache(filename, true);
                    }
                }
            }
            else {
                // Reached only after onDestroy has cleared the map; switchCache then starts from a
                // fresh map with no merge.
                switchCache(filename, false);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised first, since download and deleteCached ask NetworkUtils whether the network
        // is available.
        NetworkUtils.init(getApplicationContext());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" is the one the notification builder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // notifications must be channeled starting with Oreo (API 26)
            NotificationChannel channel =
                    new NotificationChannel(
                            "audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW // no sound
                    );
            // Hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(removalListener);
        }
        // Attached here because the field initializer builds the map with only the removal
        // listener.
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if its field is null, and onDestroy unregisters and
        // clears it, so registrations never stack.
        if (downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev905565.app1037057.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev905565.app1037057.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev905565.app1037057.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev905565.app1037057.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev905565.app1037057.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev905565.app1037057.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev905565.app1037057.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev905565.app1037057.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Cleared on registration so a stale name cannot block the first save; the loader
                // block below does the same for loads.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev905565.app1037057.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev905565.app1037057.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev905565.app1037057.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev905565.app1037057.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev905565.app1037057.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev905565.app1037057.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev905565.app1037057.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no helper broadcast can touch the map while it is being detached
        // below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged runs, so startSaver's check on a running save cannot
            // block this final save.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The saver's result is no longer received by this instance, so lastSaveTime is not
        // updated; the map stays reachable through the registry, where startSaver registered it.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners keeps a map still held in the registry from calling back
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        // From here on the public methods do nothing, getItem returns an empty item and
        // getFilePath an empty string.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(START)) {
            // nothing to do here
        }
        else if (action.equals(SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FILENAME");
            // Falls back to the current file when no name is given; if both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save is skipped when no status change is newer than
            // the last save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev905565.app1037057.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals(LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FILENAME");
            // Same fallback as for saves; loadFile ignores an empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if (action.equals(SET_ITEM)) {
            // nothing to do here
        }
        else if (action.equals(DOWNLOAD)) {
            // The result of download is dropped; failures reach the app only through broadcasts,
            // if any are sent.
            download(
                    intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI"),
                    intent.getBooleanExtra(OVERWRITE, false),
                    intent.getBooleanExtra(AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(AUTOPLAY_INTENT)
            );
        }
        else if (action.equals(DELETE)) {
            String fromUri = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    /**
     * Handles FileDownloader broadcasts; every branch ignores an empty URI, and all but DOWNLOADED
     * ignore a URI that is neither from the current file nor tracked in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String srcFilename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.AUDIO_CACHE_FILENAME");
            // sameCacheFile is true only when the broadcast names the cache file that is current now.
            // A download queued under an earlier cache file still updates this map if the URI is
            // tracked here, but the rest of the handling treats it as foreign.
            boolean sameCacheFile = srcFilename != null && srcFilename.equals(currentFilename);
            if ("com.mivorio.dev905565.app1037057.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(sameCacheFile || cacheMap.isTracked(fromUri))) {
                    return;
                }
                String toPath = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.TO_PATH");
                cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                // Also records downloads that began under an earlier cache file, so their later
                // completion is counted against pendingCount.
                addPending(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(AudioCacheService.DOWNLOADING_ACTION);
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.mivorio.dev905565.app1037057.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            // Checked with a plain if after the DOWNLOADING block; the two actions never match the
            // same intent, so at most one branch runs.
            if ("com.mivorio.dev905565.app1037057.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (sameCacheFile || cacheMap.isTracked(fromUri)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.TO_PATH");
                    // Flag and state are both set: the flag marks the file as cached for isCached,
                    // and the state is what the app sees.
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the autoplay intent was cancelled, nothing to send
                            }
                        }
                    }
                    // Decided before the URI is removed from pendingUrls, since isPending would be
                    // false afterwards.
                    boolean decrement = sameCacheFile || isPending(fromUri);
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    // Sent before the count drops, so the app hears of this file before the save
                    // that follows the last download.
                    broadcastDownloaded(fromUri, toPath);
                    if (decrement) {
                        --pendingCount;
                        // Clamped at zero so extra completion broadcasts cannot drive the count
                        // negative; the last completion saves a changed cache and removes the
                        // notification with stopForeground(true).
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!sameCacheFile) {
                    // the download belongs to another cache file, so let the updater record it there
                    String srcCacheFile = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.AUDIO_CACHE_FILENAME");
                    String dstPath = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.TO_PATH");
                    if (srcCacheFile == null || srcCacheFile.isEmpty() || fromUri == null || fromUri.isEmpty() || dstPath == null || dstPath.isEmpty()) {
                        return;
                    }
                    Intent updaterIntent = new Intent("com.mivorio.dev905565.app1037057.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null) {
                        // All downloader extras, AUTOPLAY and AUTOPLAY_INTENT among them, are
                        // copied first; the three puts that follow then set the cache file, key
                        // and path explicitly.
                        updaterIntent.putExtras(intent.getExtras());
                    }
                    updaterIntent.putExtra("com.mivorio.dev905565.app1037057.extra.AUDIO_CACHE_FILENAME", srcCacheFile);
                    updaterIntent.putExtra("com.mivorio.dev905565.app1037057.extra.KEY", fromUri);
                    updaterIntent.putExtra("com.mivorio.dev905565.app1037057.extra.PATH", dstPath);
                    // Started as a foreground service, like the saver.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }
            else if ("com.mivorio.dev905565.app1037057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(sameCacheFile || cacheMap.isTracked(fromUri))) {
                    return;
                }
                long bytesProgress = intent.getLongExtra("com.mivorio.dev905565.app1037057.extra.PROGRESS_BYTES", 0);
                long actualContentSize = intent.getLongExtra("com.mivorio.dev905565.app1037057.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.TO_PATH");
                String displayName = "";
                if (toPath != null) {
                    // show only the file name, without its directory
                    displayName = toPath;
                    // Example: "/files/audio/track.mp3" gives "track.mp3"; a backslash is looked
                    // for only when the path holds no slash, and a name with neither is shown
                    // whole.
                    int slashPos = toPath.lastIndexOf('/');
                    if (slashPos < 0) {
                        slashPos = toPath.lastIndexOf('\\');
                    }
                    if (slashPos >= 0) {
                        displayName = displayName.substring(slashPos + 1);
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(displayName)
                        .setProgress((int) actualContentSize, (int) bytesProgress, false)
                        .build();
                // Uses the same id as startForeground, so it updates the foreground notification
                // in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.mivorio.dev905565.app1037057.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(sameCacheFile || cacheMap.isTracked(fromUri))) {
                    return;
                }
                // The state is updated before the count check, so even a URI that is not pending
                // still shows CANCELLED.
                cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                if (sameCacheFile || isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --pendingCount;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev905565.app1037057.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !(sameCacheFile || cacheMap.isTracked(fromUri))) {
                    return;
                }
                // The ERROR state is set whether or not the URI is pending; only the count update
                // depends on that.
                cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                String message = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(AudioCacheService.ERROR_ACTION);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The downloader's message goes out as ERROR_MESSAGE for the URI. A message
                    // that is missing or empty falls back to the generic error.
                    errorIntent.putExtra("com.mivorio.dev905565.app1037057.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.mivorio.dev905565.app1037057.extra.FILE", fromUri);
                    broadcastManager.sendBroadcast(errorIntent);
                }
                else {
                    broadcastError();
                }
                if (sameCacheFile || isPending(fromUri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --pendingCount;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for savingFilename; results for any other name are
     * ignored. Success, cancel and error all clear savingFilename and load nextFilename, so a
     * waiting load goes ahead even after a failed save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev905565.app1037057.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped on receipt, which makes hasChanged false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.SAVED_ACTION);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev905565.app1037057.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev905565.app1037057.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if ("com.mivorio.dev905565.app1037057.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads forwarded to another cache file; autoplay
     * and the DOWNLOADED broadcast happen whether or not the key is pending, but only a pending
     * key lowers the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev905565.app1037057.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // the autoplay intent was cancelled, nothing to send
                            }
                        }
                    }
                    // A pending key is removed and counted down exactly as in the downloader
                    // receiver.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --pendingCount;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev905565.app1037057.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancel and error only settle the count; nothing is broadcast to the app.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --pendingCount;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev905565.app1037057.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --pendingCount;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A main load is adopted only if its file is still current;
     * a merge load folds the current entries into the loaded map, which becomes current, then
     * deletes and flags the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev905565.app1037057.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean didMerge = false;
                    boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // Without a registered map for the loaded name, nothing is merged and
                            // didMerge stays false.
                            AudioCacheMap newMap = getCache(filename);
                            if (newMap != null) {
                                newMap.removalListener = removalListener;
                                newMap.statusListener = statusListener;
                                if (newMap != cacheMap && cacheMap != null) {
                                    newMap.mergeFrom(cacheMap);
                                }
                                cacheMap = newMap;
                                // Re-registers the merged map under the current name; with no
                                // current name, registerCache ignores the call.
                                registerCache(currentFilename, cacheMap);

                                // now delete the file!
                                File file = getFileStreamPath(filename);
                                final String absolutePath = file.getAbsolutePath();
                                boolean fileExists = file.exists();
                                if (fileExists) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });
                                    task.execute(absolutePath);
                                }

                                // place a flag so that we won't attempt to load the file again
                                markNotFound(AudioCacheService.this, filename);

                                // remove stale cache map
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    // Dropped from the registry so the merged file's name no
                                    // longer maps to the map that is now current.
                                    cacheMaps.remove(filename);
                                }

                                didMerge = true;
                            }
                        }
                    }
                    else {
                        // A LOADED for a file that is no longer current changes nothing.
                        if (filename.equals(currentFilename)) {
                            // Adopts the map registered under this name and merges the current
                            // entries into it, unless it is already the current map.
                            switchCache(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            didMerge = true;
                        }
                    }

                    if (didMerge) {
                        // mark as changed so the cache gets saved
                        lastChangeTime = System.currentTimeMillis();

                        // broadcast the loaded event
                        broadcastLoaded(filename);
                    }

                    if (!mergeAndDelete && didMerge) {
                        loadingFilename = ""; // don't null out loading from a secondary load
                    }
                }
            }
            else if ("com.mivorio.dev905565.app1037057.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FILENAME");
                // Only the load recorded in loadingFilename is reported; a cancelled merge load is
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev905565.app1037057.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                if (intent.getBooleanExtra(MERGE_AND_DELETE, false)) {
                    // errors from merge loads are ignored
                    return;
                }
                String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError(); // generic error message
                    loadingFilename = "";
                }
            }
            else if ("com.mivorio.dev905565.app1037057.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(MERGE_AND_DELETE, false);
                // A missing merge file is flagged so loadAndMerge does not ask for it again, and
                // no error is broadcast.
                if (mergeAndDelete) {
                    // set a preference flag that we will remember
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // A missing main file is reported as the generic error, and loadingFilename is
                    // cleared so the file can be requested again.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
}
