/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker
 * thread, reporting each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds a larger
 * playlist from string-array resources with a PlaylistExpander, and SAVE writes the shared
 * playlist to a file. The resulting playlist is kept in a static field that other code reads and
 * sets through static accessors. Every status change is written to private SharedPreferences, so
 * the static is* helpers can query progress from any context without holding the service. A CANCEL
 * intent is acted on early in onStartCommand, which flags the running loader or expander to stop.
 */
package com.mivorio.dev905565.app1037057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600548_PlaylistManager extends IntentService
{
    /**
     * Channel for every result intent; it is assigned in onCreate, so the broadcast helpers depend
     * on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager
            broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander in use; onStartCommand and onDestroy reach into them from the main
     * thread to mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the last value written by setStatus; broadcastError and the not-loaded broadcast
     * copy its name into the STATUS extra, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Single playlist shared by all users of this class; replaced on each successful load or
     * expand, and read as the source for EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;

    public Audio600548_PlaylistManager()
    {
        super("Audio600548_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.";
    }

    /**
     * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
     * loadPlaylist; a LOAD intent without that extra would get the default read in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.action.LOAD", null,
                context, Audio600548_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * Returns the status last persisted by setStatus, or UNKNOWN when none has been stored. The
     * stored string goes to valueOf, so it must name a PlaylistStatus constant or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs =
                context.getSharedPreferences("com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager",
                Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            if (sharedPrefs.contains("STATUS"))
            {
                result = PlaylistStatus.valueOf(
                        sharedPrefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here, so a caller waiting on a load keeps waiting through
     * an expand.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * With saveAfterExpanding, status passes EXPANDING, then EXPANDED, then SAVING, so this
     * reports false during the short EXPANDED step between them.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Installs the playlist that a later EXPAND or SAVE request takes as its source.
     */
    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
     * the age check passes; every other path returns null and leaves the reason in status. The
     * current time is sampled before load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open returns null without changing the status, which stays LOADING
                // until onHandleIntent reports the cancellation; a failed one is a load error.
                if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else if ((!loader.isCancelled()) &&
                        (!loader.isFailed()))
                {
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // age is 90000000, above the limit, so status is STALE and null is returned. A
                    // timestamp later than now gives a negative age, which is also stale.
                    long age = now - loader.timestamp;
                    // A playlist older than the allowed age is not loaded.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // readPlaylist runs before FRESH is stored, so an IOException here leaves
                        // ERROR_LOADING instead of FRESH, and AudioService is not told.
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes playlist to filename through a loader built around it, reporting SAVED or
     * ERROR_SAVING both in status and by broadcast. A null playlist or a null or empty filename
     * fails at once without replacing the loader field.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) ||
                ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a CANCEL arriving during the write reaches this save
            // loader; onDestroy skips it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences sharedPrefs =
                getSharedPreferences("com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager",
                        MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor prefsEditor =
                    sharedPrefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends ERROR with the current status name; filename and playlistId are added only when
     * non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this instance, so results are delivered only inside the
        // app's own process.
        broadcastManager =
                android.support.v4.content.LocalBroadcastManager.
                        getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker thread,
     * so a CANCEL can reach a load or expand that onHandleIntent is still running. The CANCEL
     * intent is still passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service stop; onDestroy then also cancels a loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader is left alone while status is SAVING, so a write in progress is not cancelled;
        // otherwise only a pending or running loader is marked.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles one request at a time on the worker thread. Each branch except CANCEL stores an
     * in-progress status first, then finishes with a final status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms, one day, applies only when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {

                    Playlist playlist =
                            loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loading whatever loadPlaylist returned, so a
                    // cancel during the load overrides a playlist that was read; the expander
                    // field is checked too and may still hold one from an earlier EXPAND in this
                    // instance.
                    if ((cancelled) || ((loader != null) &&
                            (loader.isCancelled())) || ((expander != null) &&
                            (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // A null result without cancellation means STALE, NOT_FOUND or
                        // ERROR_LOADING was set, and that status name goes out in the STATUS
                        // extra.
                        if (playlist == null)
                        {
                            Intent broadcastIntent =
                                    new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);

                        }
                        else
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent =
                                        new Intent();
                                broadcastIntent.setAction(
                                        "com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast is sent, so
                                // a receiver calling getSharedPlaylist gets the new one.
                                sharedPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
                                broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local, so a setSharedPlaylist call from another thread during
                // expansion does not change the source used here.
                Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // The id is kept because sourcePlaylist.id identifies the source playlist in
                    // error broadcasts, even after the expander is built.
                    String sourceId = sourcePlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when its extra is absent; the four arrays are
                    // read and passed to expand in this same order.
                    int filesResId = intent.
                            getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.
                            getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.
                            getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.
                            getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.
                            getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename.
                    if ((filename != null) && (!"".equals(filename)) &&
                            intent.getBooleanExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                    {
                        saveAfterExpanding = true;
                    }
                    // A cancel received before this point ends the request without building an
                    // expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else
                    {
                        // do/while(false) lets break skip the rest of the block; expandedPlaylist
                        // stays null, and the error branch below handles it.
                        do
                        {
                            if (sourcePlaylist == null)
                            {
                                break;
                            }

                            Resources resources = getResources();
                            if (resources == null)
                            {
                                break;
                            }
                            // Stored in the field before expand runs, so onStartCommand or
                            // onDestroy can cancel it mid-expansion.
                            expander =
                                    new Playlist.PlaylistExpander(sourcePlaylist.id,
                                            sourcePlaylist.title);
                            if (expander != null)
                            {
                                String[] files =
                                        resources.getStringArray(filesResId);

                                String[] titles =
                                        resources.getStringArray(titlesResId);

                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);

                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Source metadata is copied onto the expander before expand runs.
                                expander.artist = sourcePlaylist.artist;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.album = sourcePlaylist.album;
                                expander.genre = sourcePlaylist.genre;

                                expandedPlaylist =
                                        expander.expand(files,
                                                titles, descriptions, trackTypes).
                                                build();

                            }
                        } while (false);
                    }

                    // Tested before the null check, so a cancelled expander is reported as
                    // cancelled even when expandedPlaylist is non-null, and that playlist is
                    // discarded.
                    if ((expander != null) &&
                            (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    else if (expandedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the source playlist, not expandedPlaylist.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcastIntent =
                                    new Intent();
                            broadcastIntent.setAction(
                                    "com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // without a new load writes the expanded version.
                            sharedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING,
                        // with a second broadcast for the save.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist stores SAVING again on valid input; with a null playlist or a null
                // or empty filename it goes straight from SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(sharedPlaylist,
                        intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev905565.app1037057.Audio600548.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
}
