/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, for the LOAD, EXPAND and SAVE actions. Each outcome goes out as a local broadcast and is
 * also stored as a status name in SharedPreferences. Static helpers such as getStatus and
 * isLoading read that stored status without needing the service. The playlist that was loaded or
 * expanded is kept in a static field, and EXPAND and SAVE operate on it, so they depend on an
 * earlier LOAD or setCurrentPlaylist. CANCEL is intercepted in onStartCommand on the main thread,
 * which marks the running loader or expander as cancelled and stops the service.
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

public class Audio597093_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives any single service instance and the static accessors can
   * reach it. It is replaced only after a LOAD or EXPAND succeeds, and always before the matching
   * broadcast is sent.
   */
  private static Playlist currentPlaylist;
  /**
   * These are volatile because onStartCommand and onDestroy change them on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only a CANCEL intent sets this, and nothing clears it. For the rest of this instance, any LOAD
   * or EXPAND it handles ends up in a cancelled status.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * This in-memory copy of the last status supplies the STATUS extra on error and not-loaded
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio597093_PlaylistManager()
  {
    super("Audio597093_PlaylistManager");
  }
  
  /**
   * The max age of 0 switches off the staleness check in loadPlaylist, so any playlist that loads
   * is accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.LOAD", null, context, Audio597093_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist only if it loads without being cancelled, failing or going stale. On
   * success, AudioService is told before the caller broadcasts. A cancel leaves the status at
   * LOADING for onHandleIntent to replace.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader newLoader = this.loader;
    Playlist playlist = null;
    if (newLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before loading, so the time spent loading does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // A positive max age rejects playlists that are too old or stamped in the future.
          long age = now - this.loader.timestamp;
          // Example: with maxAge 1000 and now 5000, a timestamp of 3500 gives age 1500, which is
          // STALE. A timestamp of 6000 gives -1000, which is also STALE.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A failed open that did not throw is a load error; a cancel is reported by the caller.
        if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through the two catch blocks. The method then returns null.
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Reads the persisted status, so it works from any component even when this service is not
   * running. It gives UNKNOWN if no status has ever been written.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * The prefix matches the start of the action and broadcast names used here, but not the extra
   * keys, which lack the Audio597093 segment.
   */
  public static String getPackagePrefix()
  {
    return "com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.";
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, because an expansion can end in
    // a save.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist or an empty filename goes straight to ERROR_SAVING and an error broadcast, and
   * an IOException from save reaches the same path. Success sets SAVED and broadcasts
   * PLAYLIST_SAVED with the filename. The loader built here is the one onDestroy leaves alone
   * while the status is SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Updates the field and the preferences together. commit writes synchronously, so a getStatus
   * call made right afterwards sees the new value. If the preferences or the editor is null, only
   * the field changes.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor;
    if (preferences != null)
    {
      editor = preferences.edit();
      if (editor == null) {
        return;
      }
    }
    else
    {
      return;
    }
    editor.putString("STATUS", status.name());
    editor.commit();
  }
  
  /**
   * The STATUS extra is taken from this.status, so setStatus must run first, as it does at every
   * call site.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled. Every broadcast in this class depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running or pending loader is cancelled unless the status is SAVING, so a save in progress
    // is not marked as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME");
      // The default applies only when the extra is missing. createLoadIntent always supplies 0.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked after the load returns. If the service flag, the loader or the
        // expander reports a cancel, the load ends as CANCELLED_LOADING whatever loadPlaylist
        // returned.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // The current playlist is set before the broadcast, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(broadcastIntent);
            return;
          }
          // The STATUS extra carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
          // ERROR_LOADING.
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS", this.status.name());
          broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcastIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // A missing or empty filename counts as a load error, and the broadcast may then have no
      // FILENAME extra.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The static field is read once, so the source stays fixed for the whole expansion even if
      // setCurrentPlaylist runs meanwhile.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist != null)
      {
        String sourceId = sourcePlaylist.id;
        boolean saveAfterExpanding = false;
        // The caller must supply all four array resource ids, because each one is passed to
        // getStringArray.
        int filesResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME");
        // A save after expanding happens only when the flag is set and a non-empty filename is
        // also present.
        if ((filename != null) && (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if (sourcePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              // The source's metadata is copied onto the expander, so the expanded playlist keeps
              // the same artist, artwork, album and genre.
              Playlist.PlaylistExpander newExpander = this.expander;
              newExpander.artist = sourcePlaylist.artist;
              newExpander.artwork = sourcePlaylist.artwork;
              newExpander.album = sourcePlaylist.album;
              newExpander.genre = sourcePlaylist.genre;
              expandedPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // Checked after expand returns, so a CANCEL that arrives during expansion throws away its
        // result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourceId);
          return;
        }
        if (expandedPlaylist != null)
        {
          // AudioService receives the source playlist, and this happens before the static field
          // switches to the expanded one.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(sourcePlaylist);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(broadcastIntent);
          if (saveAfterExpanding)
          {
            // The save then replaces the EXPANDED status with SAVED or ERROR_SAVING.
            savePlaylist(expandedPlaylist, filename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, sourceId);
        }
        return;
      }
      // Reached when there is no current playlist to expand, so the error broadcast carries no
      // filename or id.
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // savePlaylist sets SAVING again, and then ends with SAVED or ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.CANCEL".equals(action);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancelling is handled here because onHandleIntent runs only after the current work is done.
    if ((intent != null) && ("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // Once set, this makes every later LOAD or EXPAND on this instance report a cancel.
      this.cancelled = true;
      if (this.loader != null) {
        // The loader's state is written directly, as in onDestroy, so the worker thread sees the
        // cancel when it checks isCancelled.
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service also leads to onDestroy, which applies the same cancellation checks
      // there.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
