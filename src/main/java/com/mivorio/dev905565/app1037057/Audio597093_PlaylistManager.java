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

/**
 * Loads, expands and saves playlists on a worker thread, mirrors each status to shared preferences
 * and announces results through local broadcasts.
 */
public class Audio597093_PlaylistManager
  extends IntentService
{
  /**
   * Shared with other components through the static accessors; replaced whenever a load or
   * expansion succeeds.
   */
  private static Playlist currentPlaylist;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio597093_PlaylistManager()
  {
    super("Audio597093_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.LOAD", null, paramContext, Audio597093_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", paramString);
    // A zero max age turns off the staleness check, so a saved playlist is accepted whatever its
    // timestamp.
    localIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale or the file is missing; the status
   * says which.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.loader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before loading, so a slow load cannot make the file seem older than it
        // is.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          // A positive max age rejects playlists that are too old or stamped in the future.
          long l2 = l1 - this.loader.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The service is told only about fresh playlists; stale ones never reach it.
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        // A failed open that did not throw is a load error; a cancel is reported by the caller.
        if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Reads the last stored status so other components can query it; without a stored value it is
   * UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getPackagePrefix()
  {
    return "com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.";
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // Expanding counts as loading and as saving, since an expansion can end with a save.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Status is kept in the field for broadcasts and committed synchronously so getStatus sees it at
   * once.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager", 0);
    SharedPreferences.Editor localEditor;
    if (localSharedPreferences != null)
    {
      localEditor = localSharedPreferences.edit();
      if (localEditor == null) {
        return;
      }
    }
    else
    {
      return;
    }
    localEditor.putString("STATUS", paramPlaylistStatus.name());
    localEditor.commit();
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A running save is left to finish, so a partly written file is less likely; a load is marked
    // cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String str1 = paramIntent.getAction();
    if ("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str2 = paramIntent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME");
      // Without the extra a day is the default max age; createLoadIntent always sends 0.
      long l = paramIntent.getLongExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str2 != null) && (!"".equals(str2)))
      {
        Playlist localPlaylist1 = loadPlaylist(str2, l);
        // Cancellation wins over a result: a loaded playlist is dropped and CANCELLED_LOADING is
        // broadcast.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (localPlaylist1 != null)
          {
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            // The playlist is stored before broadcasting so receivers read the new one.
            currentPlaylist = localPlaylist1;
            localIntent1.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", str2);
            localIntent1.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.id);
            this.broadcastManager.sendBroadcast(localIntent1);
            return;
          }
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          // Receivers learn from the status extra whether the playlist was stale, missing or
          // failed to load.
          localIntent2.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS", this.status.name());
          localIntent2.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", str2);
          this.broadcastManager.sendBroadcast(localIntent2);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str2, null);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(str2, null);
      return;
    }
    if ("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist2 = currentPlaylist;
      if (localPlaylist2 != null)
      {
        String str3 = localPlaylist2.id;
        boolean bool1 = false;
        int i = paramIntent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME");
        // Saving after expansion needs the flag and a non-empty filename.
        if ((str4 != null) && (!"".equals(str4)) && (paramIntent.getBooleanExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          bool1 = true;
        }
        Playlist localPlaylist3;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist2.id);
          return;
        }
        else if (localPlaylist2 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist2.id, localPlaylist2.title);
            if (this.expander != null)
            {
              // Each resource id picks a string array of files, titles, descriptions or track
              // types; the expander gets all four.
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localPlaylistExpander = this.expander;
              localPlaylistExpander.artist = localPlaylist2.artist;
              localPlaylistExpander.artwork = localPlaylist2.artwork;
              localPlaylistExpander.album = localPlaylist2.album;
              localPlaylistExpander.genre = localPlaylist2.genre;
              localPlaylist3 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          else
          {
            localPlaylist3 = null;
          }
        }
        else
        {
          localPlaylist3 = null;
        }
        // A cancellation during expansion drops the result even if it succeeded.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        if (localPlaylist3 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The service gets the playlist before expansion, while receivers get the expanded one.
          AudioService.onPlaylistExpanded(localPlaylist2);
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist3;
          localIntent3.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
          this.broadcastManager.sendBroadcast(localIntent3);
          if (bool1)
          {
            savePlaylist(localPlaylist3, str4);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str3);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.CANCEL".equals(str1);
  }
  
  /**
   * Cancel sets flags and stops the service here, on the main thread, so a running load or
   * expansion can see it; the intent is still queued for onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancelling is handled here because onHandleIntent runs only after the current work is done.
    if ((paramIntent != null) && ("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
