package com.mivorio.dev905565.app1037057;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache: a CacheItem per URL. AudioCacheService changes it on the main thread while
 * the loader, saver and updater read or write it on their worker threads, so every access is
 * synchronized.
 */
public class AudioCacheMap {
    /**
     * Told when mergeFrom drops a file recorded here. deleted is also true when the file was
     * already gone.
     */
    interface EntryRemovalListener {
        void onEntryRemoved(String key, String path, boolean deleted);
    }

    // Shared, so it never stores anything.
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // The saver and the updater may write the same file.
    private static final Object FILE_LOCK = new Object();

    /**
     * Guarded by this map's monitor; every read and write goes through a synchronized method or
     * block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * Called with this map's lock held, on the thread that made the change.
     */
    AudioCacheControl.StatusListener statusListener;
    EntryRemovalListener removalListener;

    public AudioCacheMap(EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * Creates the item on first use. On EMPTY the new item is handed back and still reported, but
     * it is not kept.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            if (this != EMPTY) {
                items.put(key, item);
            }
        }
        return item;
    }

    // Every change is reported, since the service saves the cache only after a reported change.
    private void changed(String key, CacheItem item) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, item.state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = entry(key);
        item.flagged = flag;
        changed(key, item);
    }

    public synchronized void setFilePath(String key, String path) {
        CacheItem item = entry(key);
        item.filePath = path;
        changed(key, item);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        item.state = state;
        changed(key, item);
    }

    /**
     * An unknown key reads as NONE and adds no entry.
     */
    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * Goes by the flag alone, not by state or by whether the file still exists.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    /**
     * The stored path, or "" if the key is unknown. The screens also pass an item's own path, which
     * is returned as it is.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.filePath;
        }
        // For example, an unknown key "/music/a.mp3" returns itself, and a null key returns "".
        return key != null && key.startsWith("/") ? key : "";
    }

    /**
     * Hands out item.copy() rather than the stored entry. An unknown key gives CacheItem.empty()
     * and stores nothing.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public String getDirectory() {
        // the application context NetworkUtils is given at start
        Context context = NetworkUtils.context;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // "audio" folder is used then.
        return (dir != null ? dir : new File(context.getFilesDir(), "audio")).getAbsolutePath();
    }

    /**
     * The same URL always gets the same file, so a download is reused; the hash keeps URLs that end
     * in the same file name apart.
     */
    public String createFilePath(String key) {
        // The key must not be null. A URL ending in song.mp3 becomes "<hex hash>_song.mp3". A
        // negative hashCode prints as eight unsigned hex digits, so no minus sign appears.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies are taken under the lock, so save and mergeFrom can work on them without holding it.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Takes in the other map's entries, which win. An entry there that knows no file keeps the file
     * recorded here; when both maps keep different files for a URL, the file recorded here is
     * deleted and reported to the removal listener.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Taken before this map is locked, so two maps merging into each other never hold both
        // locks at once.
        Map<String, CacheItem> theirs = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                String key = entry.getKey();
                CacheItem item = entry.getValue();
                CacheItem mine = items.get(key);
                // Our flag is kept too, and our state unless theirs is something other than NONE.
                if (mine != null && !item.flagged && item.filePath.length() == 0) {
                    item.flagged = mine.flagged;
                    item.filePath = mine.filePath;
                    if (item.state == CacheItem.CacheState.NONE) {
                        item.state = mine.state;
                    }
                }
                else if (mine != null && mine.flagged && item.flagged && mine.filePath.length() > 0
                        && !mine.filePath.equals(item.filePath)) {
                    File file = new File(mine.filePath);
                    // A file that is already missing counts as deleted.
                    boolean deleted = file.delete() || !file.exists();
                    if (removalListener != null) {
                        removalListener.onEntryRemoved(key, mine.filePath, deleted);
                    }
                }
                // Their item replaces ours in every branch, and is added when we had none.
                items.put(key, item);
            }
        }
    }

    /**
     * Writes the map to an app-private file through a temporary file, so a half-written cache never
     * replaces a good one.
     */
    void save(Context context, String filename) throws IOException {
        Map<String, CacheItem> snapshot = snapshot();
        String tempName = filename + ".tmp";
        // Held across write and rename, so load never reads a file while it is being replaced, and
        // the saver and updater never share the temp file.
        synchronized (FILE_LOCK) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(tempName, Context.MODE_PRIVATE)))) {
                // Format: entry count, then for each entry its key, path, flag, state name and
                // progress. load must read them in this order.
                out.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.filePath);
                    out.writeBoolean(item.flagged);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            }
            // On a failed rename the temp file is deleted and the previous file stays as it was.
            if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
                context.deleteFile(tempName);
                throw new IOException("Unable to save " + filename);
            }
        }
    }

    /**
     * Reads a file written by save; a missing file throws FileNotFoundException, bad contents an
     * IOException or IllegalArgumentException. A download that was running when the file was saved
     * comes back queued, so the screens queue it again.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        synchronized (FILE_LOCK) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // A count of zero or less gives an empty map.
                for (int count = in.readInt(); count > 0; count--) {
                    String key = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.filePath = in.readUTF();
                    item.flagged = in.readBoolean();
                    // valueOf throws IllegalArgumentException for a name the enum does not have.
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.progress = in.readInt();
                    if (item.state == CacheItem.CacheState.DOWNLOADING) {
                        item.state = CacheItem.CacheState.QUEUED;
                    }
                    map.items.put(key, item);
                }
            }
        }
        return map;
    }
}
