/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports each outcome as a local broadcast. Every step persists a PlaylistStatus to
 * SharedPreferences, so the static getStatus and isX queries work without a service instance. The
 * static currentPlaylist links the actions: a load sets it, an expand reads it and replaces it
 * with the expanded result, and a save writes it. A cancel intent is caught in onStartCommand on
 * the main thread. It flags the service and cancels the active loader or expander while
 * onHandleIntent may still be running.
 */
package com.mivorio.dev905565.app1037057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio597108_PlaylistManager extends IntentService {

    /**
     * Mirrors the last setStatus value. It is volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced on each load or save. onStartCommand and onDestroy mark it cancelled from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set to true only by a cancel intent and never reset here, so later loads and expands on this
     * instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a service instance and is shared by every intent and by the static
     * accessors.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_LOAD = "com.mivorio.dev905565.app1037057.Audio597108" + ".PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.mivorio.dev905565.app1037057.Audio597108" + ".PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.mivorio.dev905565.app1037057.Audio597108" + ".PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL = "com.mivorio.dev905565.app1037057.Audio597108" + ".PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev905565.app1037057" + ".PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev905565.app1037057" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev905565.app1037057" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev905565.app1037057" + ".PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev905565.app1037057" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev905565.app1037057" + ".PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev905565.app1037057" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev905565.app1037057" + ".PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.mivorio.dev905565.app1037057" + ".PlaylistManager.extra.STATUS";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev905565.app1037057" + ".Audio597108.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev905565.app1037057" + ".Audio597108.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev905565.app1037057" + ".Audio597108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev905565.app1037057" + ".Audio597108.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String ACTION_ERROR = "com.mivorio.dev905565.app1037057" + ".Audio597108.PlaylistManager.broadcast.ERROR";

    private static final String PREFERENCES_FILE = "com.mivorio.dev905565.app1037057" + ".Audio597108.PlaylistManager";

    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Assigned in onCreate. Every broadcast uses it, so onCreate must run before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio597108_PlaylistManager() {
        super("Audio597108_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, because that test needs maxAgeMillis
     * > 0. The one-day default in onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio597108_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading is cancelled, fails, is stale, or the file is missing or
     * unreadable. A cancelled open returns without changing the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the age is measured from before the file
                // I/O.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel without a failure returns null and leaves the status alone.
                // onHandleIntent then reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with timestamp 1000, now 5000 and max age 3000, the age is 4000 and the
                // playlist is STALE. A timestamp in the future gives a negative age, which is also
                // stale.
                long age = now - loader.timestamp;
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    // Too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set and AudioService is told only after readPlaylist returns. This
                // happens before onHandleIntent sends the loaded broadcast.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Status strings are written only by setStatus as status.name(), so valueOf maps them back. A
     * missing key gives UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFERENCE_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action string here, whether for a request or a broadcast, starts with this prefix, so
     * receivers can match on it. The extra keys do not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev905565.app1037057" + ".Audio597108.PlaylistManager.";
    }

    /**
     * Lets a caller supply the source for an expand or save without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty or null filename gives ERROR_SAVING and an error broadcast.
        // The filename in that broadcast may be null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy does not cancel the loader, so a save that has
        // started can finish.
        setStatus(PlaylistStatus.SAVING);
        // The loader now wraps the playlist to write, so a cancel during the save targets this
        // loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED and the saved broadcast follow only a save that did not throw.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field, then commits synchronously on the worker thread, so a getStatus call sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell error kinds apart by this status, so each caller sets the status before
        // calling this method.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted preferences, not the field, so any component can call them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish. An expander that is running or pending is
        // cancelled in any status.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.loader != null) && (loader.isRunning() || loader.isPending())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && (expander.isRunning() || expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so a bad request still moves
            // through LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // One day in milliseconds
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel flag, a cancelled loader, or a cancelled expander from an earlier expand
            // each yields CANCELLED_LOADING. This replaces whatever status loadPlaylist set and
            // discards any playlist it read.
            if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load, so a failed load keeps
                    // the previous playlist as the source for an expand.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // A snapshot of the shared playlist. It must have been set by a load or by
            // setCurrentPlaylist before this action.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String sourceId = sourcePlaylist.id;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a filename.
            boolean saveAfterExpanding = (filename != null) && (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // A cancel before the expansion starts still names the source playlist in the
                // error.
                broadcastError(null, sourcePlaylist.id);
                return;
            } else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // A new expander is made for each expand, from the source's id and title. The
                    // metadata below is copied so the expanded playlist keeps the source's artist,
                    // artwork, album and genre.
                    this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Complete the expander spec
                        expander.artist = sourcePlaylist.artist;
                        expander.artwork = sourcePlaylist.artwork;
                        expander.album = sourcePlaylist.album;
                        expander.genre = sourcePlaylist.genre;
                        // Build the playlist
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during the expansion discards its result and names the source
            // id.
            if ((expander != null) && (expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the source playlist. The shared playlist is swapped to the
                // expanded one only afterwards.
                AudioService.onPlaylistExpanded(sourcePlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The replacement means a later save writes the expanded playlist.
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding) {
                    // The save runs in this same call, after the expanded broadcast. The status
                    // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourceId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist handles a null current playlist by reporting ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is busy. The cancel intent is still passed to super, and
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
