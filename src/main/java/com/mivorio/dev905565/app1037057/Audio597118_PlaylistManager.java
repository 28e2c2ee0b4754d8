/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each chosen by an intent action built from getActionPrefix. Each step records a PlaylistStatus
 * in the volatile status field and in private SharedPreferences, so other components can poll it
 * through readStatus and the is... helpers. Each outcome is reported as a local broadcast carrying
 * the status name, filename or playlist id. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read. A CANCEL intent acts as soon as it arrives in
 * onStartCommand, flagging the active loader and expander.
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

public class Audio597118_PlaylistManager extends IntentService {
	/**
	 * The four command actions append to this; the broadcast actions repeat the same text as
	 * literals.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.";
	}

	/**
	 * Static, so it outlives a single service instance; it is set after a successful load or
	 * expand, and expand, save and getCurrentPlaylist read it.
	 */
	private static Playlist currentPlaylist;

	// Current status flag.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Sends local broadcasts.
	private LocalBroadcastManager broadcastManager;
	// Tasks that may be cancelled.
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Raised by a CANCEL intent; expand checks it before starting and load checks it after
	 * loadPlaylist returns.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component with a context, even when no service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise maps the stored text back with
	 * valueOf, the inverse of the name() that updateStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio597118_PlaylistManager() {
		super("Audio597118_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before onHandleIntent runs, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread as soon as the intent arrives, whereas onHandleIntent
			// would see CANCEL only after the queued work finished; so the flags set here are what
			// stop a load or expand in progress.
			if (COMMAND_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests the service to stop; onDestroy then cancels any task still running or
				// pending.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, which is why onHandleIntent skips it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is not cancelled, so a save in progress can finish writing; a
		// running or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Commands
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String COMMAND_LOAD = getActionPrefix() + "action.LOAD";
	private static final String COMMAND_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String COMMAND_SAVE = getActionPrefix() + "action.SAVE";
	private static final String COMMAND_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Builds an explicit LOAD intent addressed to this service for the given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(COMMAND_LOAD, null, context, Audio597118_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
		// A zero max age disables the staleness check.
		intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// The cancellation already happened in onStartCommand; nothing is left to do here.
		if (COMMAND_CANCEL.equals(action)) {
			// Pass.
		} else if (COMMAND_LOAD.equals(action)) {
			// LOADING is stored first, so every outcome below overwrites it with a more specific
			// status.
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME");
			// Without the extra, the limit defaults to 1000*60*60*24 = 86,400,000 ms, one day.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any of three signals counts as cancellation and takes precedence over the load
			// result, even a non-null one.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { // Load attempt was cancelled.
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast so receivers calling
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (COMMAND_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist expandedPlaylist = null;
			String sourceId = null;
			// Expanding works on whatever playlist the last load or expand left in
			// currentPlaylist; reading it once into a local keeps this run on the same playlist.
			Playlist sourcePlaylist = currentPlaylist;
			if (sourcePlaylist != null) {
				sourceId = sourcePlaylist.id;
			} else {
				// Can not pre-expand without a source playlist.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Each array resource id defaults to 0 when its extra is missing.
			int filesResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME");
			// Saving needs the flag and a filename.
			boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// Check for cancellation.
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else {
				// First, expand the given source playlist.
				if (sourcePlaylist != null) {
					// Next, get a Resources object from this service. This object will be used to convert an array resource id into an array of strings.
					Resources resources = getResources();
					if (resources != null) {
						// Finally, hand off to an expander, and wait to see if it's cancelled.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Artist, artwork, album and genre are copied from the source playlist
							// onto the expander before expanding.
							expander.artist = sourcePlaylist.artist;
							expander.artwork = sourcePlaylist.artwork;
							expander.album = sourcePlaylist.album;
							expander.genre = sourcePlaylist.genre;

							// expand takes the four string arrays read from resources and build
							// produces the new playlist; a cancel arriving meanwhile through
							// onStartCommand shows up in isCancelled below.
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// Cancellation is checked after expand returns and wins over a non-null result.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
			} else if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// The service is notified with the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);

				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Saving starts only after the EXPANDED broadcast is sent; savePlaylist then moves
				// the status to SAVING and on to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// Reached when no expanded playlist was built, for example when getResources
				// returned null.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
		} else if (COMMAND_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// A missing filename extra or an empty currentPlaylist makes savePlaylist report
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME"));
		}
	}

	/**
	 * Validates its inputs, then writes through a PlaylistLoader stored in the loader field; with
	 * status SAVING, onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			updateStatus(PlaylistStatus.SAVING);
		}

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);

			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the playlist only when the file loads, is neither cancelled nor failed and passes
	 * the age check; every other path stores a status and returns null, except cancellation, which
	 * leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// The clock is read before loading, so time spent inside load does not count toward
			// the playlist's age.
			long now = System.currentTimeMillis();

			// Try to load the playlist. If unable to load the playlist from the filename given, throws an IOException.
			loader.load(this, filename);
			// Check for cancellation.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: now 90,000,000 and timestamp 2,000,000 give an age of 88,000,000, above the
			// one-day limit of 86,400,000, so STALE; a timestamp later than now gives a negative
			// age, also STALE.
			long age = now - loader.timestamp;
			// Allow a zero max age to indicate no expiration age.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = loader.readPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after a general IOException.
		updateStatus(PlaylistStatus.ERROR_LOADING);
		return null;
	}

	/**
	 * The field and the stored preference change together; commit writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends one ERROR broadcast whose STATUS extra is the current status, so callers update the
	 * status first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
