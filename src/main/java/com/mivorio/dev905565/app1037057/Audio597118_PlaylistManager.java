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
 * IntentService that loads, expands and saves the shared playlist on one worker thread, reporting
 * each outcome as a local broadcast and persisting its status in shared preferences.
 */
public class Audio597118_PlaylistManager extends IntentService {
	public static String getActionPrefix() {
		return "com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.";
	}

	/**
	 * Static so other components can read the last loaded or expanded playlist; replaced only on a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;

	// Current status flag.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Sends local broadcasts.
	private LocalBroadcastManager broadcaster;
	// Tasks that may be cancelled.
	private volatile Playlist.PlaylistLoader storeTask;
	private volatile Playlist.PlaylistExpander expandTask;

	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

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
	 * Reads the persisted status so callers can query it without binding to the service; UNKNOWN
	 * when the key was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
			result = PlaylistStatus.valueOf(status);
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio597118_PlaylistManager() {
		super("Audio597118_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here rather than in onHandleIntent because queued intents run one
			// at a time, so a cancel would otherwise wait behind the work it should stop.
			if (COMMAND_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (storeTask != null) {
					storeTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone on destroy so the file is not left half written; loads and
		// expands are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storeTask != null && (storeTask.isRunning() || storeTask.isPending())) {
				storeTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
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
		if (COMMAND_CANCEL.equals(action)) {
			// Pass.
		} else if (COMMAND_LOAD.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME");
			// Defaults to one day (1000 * 60 * 60 * 24 = 86,400,000 ms) when the extra is absent;
			// createLoadIntent always passes 0 instead.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked before the null result, since a cancelled load also returns null and must
			// report CANCELLED_LOADING rather than not loaded.
			if (cancelled || (storeTask != null && storeTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) { // Load attempt was cancelled.
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so receivers
				// can tell why nothing loaded.
				resultIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS", status.name());
				resultIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(resultIntent);
			} else {
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.broadcast.PLAYLIST_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers reading getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = playlist;
				resultIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
				resultIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

				broadcaster.sendBroadcast(resultIntent);
			}
		} else if (COMMAND_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			Playlist workingPlaylist = null;
			String workingId = null;
			Playlist source = currentPlaylist;
			if (source != null) {
				workingId = source.id;
			} else {
				// Can not pre-expand without a source playlist.
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// A missing resource id defaults to 0, which getStringArray rejects with an exception.
			int fileUrlsResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILES_RES_ID", 0);
			int songTitlesResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TITLES_RES_ID", 0);
			int songDescriptionsResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFilename = intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME");
			// Saving needs the flag and a filename.
			boolean saveAfterExpanding = saveFilename != null && !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// Check for cancellation.
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else {
				// First, expand the given source playlist.
				if (source != null) {
					// Next, get a Resources object from this service. This object will be used to convert an array resource id into an array of strings.
					Resources resources = getResources();
					if (resources != null) {
						// Finally, hand off to an expander, and wait to see if it's cancelled.
						expandTask = new Playlist.PlaylistExpander(source.id, source.title);
						if (expandTask != null) {
							String[] fileUrls = resources.getStringArray(fileUrlsResId);
							String[] titles = resources.getStringArray(songTitlesResId);
							String[] descriptions = resources.getStringArray(songDescriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expandTask.artist = source.artist;
							expandTask.artwork = source.artwork;
							expandTask.album = source.album;
							expandTask.genre = source.genre;

							workingPlaylist = expandTask.expand(fileUrls, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// Cancellation wins over a produced playlist, so a late cancel discards the expansion.
			if (expandTask != null && expandTask.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, workingId);
			} else if (workingPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// The listener gets the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(source);

				if (workingPlaylist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = workingPlaylist;
					resultIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", workingPlaylist.id);

					broadcaster.sendBroadcast(resultIntent);
				}

				if (saveAfterExpanding) {
					savePlaylist(workingPlaylist, saveFilename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, workingId);
			}
		} else if (COMMAND_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// Status is set to SAVING again inside savePlaylist, or replaced by ERROR_SAVING on
			// bad input.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME"));
		}
	}

	/**
	 * Broadcasts PLAYLIST_SAVED on success and ERROR on bad input or IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			updateStatus(PlaylistStatus.SAVING);
		}

		storeTask = new Playlist.PlaylistLoader(playlist);
		if (storeTask == null) {
			return;
		}
		try {
			storeTask.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			Intent resultIntent = new Intent();
			resultIntent.setAction("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);

			broadcaster.sendBroadcast(resultIntent);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns null on cancel, stale data, missing file or read error, leaving the reason in
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		storeTask = new Playlist.PlaylistLoader();
		if (storeTask == null) {
			return null;
		}
		try {
			// Time is taken before the load, so a slow load does not add to the measured age.
			long currentTime = System.currentTimeMillis();

			// Try to load the playlist. If unable to load the playlist from the filename given, throws an IOException.
			storeTask.load(this, filename);
			// Check for cancellation.
			if (storeTask.isCancelled() || storeTask.isFailed()) {
				if (storeTask.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long ageMillis = currentTime - storeTask.timestamp;
			// Allow a zero max age to indicate no expiration age.
			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = storeTask.readPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after a non-FileNotFound IOException.
		updateStatus(PlaylistStatus.ERROR_LOADING);
		return null;
	}

	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit is synchronous, so readStatus on another component sees the new value
				// once this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.mivorio.dev905565.app1037057.Audio597118.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

		resultIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			resultIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(resultIntent);
	}
}
