/*
 * Shows a list of audio tracks defined by resource arrays, with play, pause, skip, shuffle and
 * repeat controls that drive a bound AudioService, mostly through startService intents. The track
 * list comes straight from the arrays, or, when Playlist.isExpandable says so, from
 * Audio597123_PlaylistManager, which loads, expands and saves it and hands the result back through
 * its static loaded-playlist slot and a local broadcast that PlaylistManagerReceiver handles. The
 * playlist and audioService fields are the shared state, and most methods check
 * isPlayingCurrentPlaylist before they touch playback or the seek bar. Binding and the three
 * receivers are set up in onStart and torn down in onStop, so service callbacks and broadcasts
 * reach the screen only while it is started. Shuffle and repeat modes persist in a shared
 * preferences file, and context-menu actions set ringtones, share, cache tracks or open a
 * track-info dialog that is fetched behind a progress dialog.
 */
package com.mivorio.dev905565.app1037057;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/*
 *
 * This is the simple playlist type of audio list.  It creates a playlist from a list of audio URIs in arrays.xml.
 * That makes it possible to specify files in assets, or on the web, and have the playlist expand them if
 * necessary.
 *
 */

public class Audio597123
		extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.ItemMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
	 * whether the "material" theme is supported.
	 */
	private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

	/* Local copy of toolbar's color */
	private int toolbarColor;

	/**
	 * The last text given to setTrackTitle, kept even when the title view could not be found. It
	 * is saved in the instance state, and several checks compare it with the no_track string
	 * before they overwrite the title.
	 */
	private String statusText;

	/* **************************************** playback state ************************************* */
	private AudioService audioService;
	/**
	 * onStart registers each receiver with broadcastManager, and onStop unregisters it and sets it
	 * back to null, so a null field means that receiver is not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set and cleared by cacheConnection; audioCacheService is the reference the rest of the code
	 * checks before using the cache service.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * onStop cancels this task and drops it, so a sync pass never outlives the started state of
	 * the screen.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * The root of the track-info dialog layout, inflated in onCreateDialog for id 2.
	 * populateTrackInfoDialog fills it, and onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track-info dialog. It is captured on save, re-applied after
	 * layout by populateTrackInfoDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These fields, together with trackInfoAlbum through trackInfoDescription below, hold the text
	 * of the track-info dialog. showTrackInfo fills them, the instance state saves and restores
	 * them, and each section is hidden while its field is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched. It is saved as a parcelable so that a recreated screen
	 * knows a lookup was in progress, and it is cleared when the result is shown, the lookup is
	 * cancelled or the screen is destroyed.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup. Cancelling the progress dialog or destroying the screen cancels it
	 * with interruption allowed.
	 */
	ActionTask pendingTask;
	/**
	 * isNewHtml compares against this URL: a live-stream item whose URL equals it gets empty
	 * stream info without a new lookup. It is volatile, so a write made on any thread is visible
	 * to the UI thread that reads it.
	 */
	volatile String lastFailedUrl;

	/* ************************************* activity state ************************************* */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. Whichever of refreshList
	 * and onServiceConnected first finds both a playlist and a service consumes it and sets it
	 * back to false.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	/* ****************************************** views ****************************************** */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, null until the options menu is built or when refresh is not offered.
	 * showRefreshAction replaces its action view with a progress layout.
	 */
	private MenuItem refreshItem;

	/**
	 * Remembers a request to show the refresh progress that came before refreshItem existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true only on the
	 * expandable-playlist paths.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up; its OK and cancel handlers clear it, and it is saved
	 * so that the dialog content can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The list the RecyclerView shows. It can be replaced by the service's own instance when the
	 * two match, or by a list the playlist manager loaded.
	 */
	private Playlist playlist;
	private AudioCacheControl cacheControl;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resource id of the app label, looked up once in onCreate; -1 means not resolved yet. It
	 * feeds the fallback share text.
	 */
	int appNameResId = -1;
	/**
	 * pendingType is the context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a
	 * permission, and pendingPosition is the track index for it. Both are -1 when nothing is
	 * pending, and the group number is also used as the permission request code.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so quick repeated mode changes replace the shown text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Start values only; applyThemeColors replaces them from the toolbar theme or the swatch
	 * color.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * playerBound follows the service connection callbacks. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop unbinds even if the
	 * connection never completed.
	 */
	private boolean playerBound = false;
	private boolean bindRequested = false;

	/* ************************************* context menu enables ************************************* */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/* ********************************** organize options menu ********************************* */
	private boolean shareActionEnabled = true;

	/**
	 * The visibility the blinker applies to the elapsed-time view on its next tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created with the thread that constructs the activity, so the runnables posted to it run on
	 * the UI thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * The display rotation captured in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, -1 when absent. It is played once, then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;

	/* ********************************* services and receivers ********************************* */
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Takes the service from the binder's serviceRef, refreshes the controls and restarts
		// blinking if this list is paused. It then reconciles playlists: an empty or missing
		// service list is replaced by ours without auto-start, and a matching one is adopted so
		// the screen and the service share one instance and current index. Finally it runs any
		// pending auto-play and re-applies the saved shuffle and repeat indicators.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;

			updatePlaybackUi();
			// A paused player on this list makes the elapsed time blink, the same signal the
			// Paused broadcast starts.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkHandler != null) {
					blinkHandler.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// The service has nothing to play, so it gets our list with startIndex 0 and
				// auto-start off, which loads it without starting playback.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(audioPlaylist)) {
					// Adopting the service's instance keeps track highlighting in the adapter in
					// step with the index the service advances.
					playlist = audioPlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// An explicit track from the launch intent is played here without checking the
				// service's state, and it also clears the general auto-play request.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// As in refreshList, a busy player is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// The indicators are driven by getShuffleMode and getRepeatMode, which read the
			// preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing to the last service object.
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// On connection the cache service is told its current data file and asked to load and
			// merge the file for this screen.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio597123_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache control reference is dropped together with the binding.
			cacheControl = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time view between visible and invisible, which gives the
	 * paused-state blink. stopBlinking stops it and forces the view visible again.
	 */
	private Blinker blinkHandler = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and the elapsed-time text, then reposts
	 * itself every 1000 ms while the service is playing. The loop ends once playback stops or the
	 * service or seek bar is null, and onStop nulls seekBar for that reason.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int seekPosition = audioService.getPosition();
			// A position of -1 is handed to the seek bar unchanged and the time text reads 0:00.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				String elapsedString = TimeFormatter.format(seekPosition);
				setTimeCurrent(elapsedString);
			} else {
				seekBar.setProgress(seekPosition);
				setTimeCurrent("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * False for a missing cache service or a null or empty path; otherwise the stored path is
	 * mapped through getFilePath and the resulting file is checked on disk.
	 */
	private boolean cachedFileExists(String filePath) {
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a RecyclerView NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio597123_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the shared checker reports the "material" theme
		// as supported.
		return parentChecker.isThemeSupported(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public final void onCreateItemMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	private static String getEventName() {
		String activityType = "Audio";
		return activityType.toLowerCase() + "_event";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 50 is the return from the system write-settings screen. If the permission is now
		// held, the stored request goes on to the storage check; otherwise the pending request is
		// dropped.
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingPosition != -1) {
						checkStoragePermission(pendingType, pendingPosition);
					}
				} else {
					pendingType = -1;
					pendingPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		Intent serviceIntent;
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

				serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The track to start is the playlist cursor, or 0 without a playlist.
				serviceIntent.putExtra("com.mivorio.dev905565.app1037057.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				serviceIntent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					// The service is playing something else, so only the highlighted row moves.
					playlist.previous();
					RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
					if (trackAdapter != null) {
						trackAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the
			// new mode.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}

		Intent serviceIntent;
		switch (item.getGroupId()) {
			// Groups 1 to 3 set ringtone, notification or alarm sounds. Android M and later first
			// need write-settings access, and then the storage permission is checked.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(1, itemId);
					} else {
						requestSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, itemId);
					} else {
						requestSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, itemId);
					} else {
						requestSettingsPermission(3, itemId);
					}
				}
				break;

			case 4:
				// The share text comes from getNowPlayingText for the chosen item, with the app
				// label as fallback; a missing playlist or item shows an error toast instead.
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					AudioItem shareItem = null;
					if (playlist != null) {
						shareItem = playlist.getItem(itemId);
						if (shareItem != null) {
							String text = getNowPlayingText(shareItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppName.getLabel(this, appNameResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				// Stores the item and opens progress dialog 3; its onPrepareDialog starts the
				// actual info lookup.
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(itemId);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						pendingItem = infoItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				// Download-then-play for a cacheable, non-live item. A PLAY intent carrying the
				// track index, playlist id, manager prefix, optional title and a PendingIntent
				// that reloads the saved playlist is wrapped in a PendingIntent for the cache
				// service to fire after the download. IdGenerator.next() supplies distinct request
				// codes so that different PendingIntents are not matched to each other.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent intent = new Intent("com.mivorio.dev905565.app1037057.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev905565.app1037057.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);

						if (currentPlaylist != null) {
							intent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYLIST_MANAGER_PREFIX", Audio597123_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev905565.app1037057.extra.TITLE", title);
						}
						Intent loadIntent = Audio597123_PlaylistManager.createLoadIntent(this, "Audio597123_playlist.json");
						intent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// starts it with the same URI and auto-play intent.
						if (playIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playIntent);
							} else {
								serviceIntent = new Intent("com.mivorio.dev905565.app1037057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.mivorio.dev905565.app1037057.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev905565.app1037057.extra.AUTOPLAY_INTENT", playIntent);
								startService(serviceIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			case 12:
				// Queues a download without playing, either on the bound cache service or through
				// a DOWNLOAD intent with AUTOPLAY false.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(audioItem.uri);
						} else {
							serviceIntent = new Intent("com.mivorio.dev905565.app1037057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.mivorio.dev905565.app1037057.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it nothing is sent.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause acts only when the chosen row is the current track of the list the service
				// plays; any other row is ignored.
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
				}
				break;

			case 18:
				// Restart rewinds the current track to 0 and clears its stored progress. For
				// another row only the stored progress is cleared, and that needs the cache
				// service. Rows are redrawn only when one of these happened.
				if (audioService != null && playlist != null) {
					boolean ok = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						ok = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						ok = true;
					}
					if (ok) {
						RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
						if (trackAdapter != null) {
							trackAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Deletes the cached copy, through the bound service or a DELETE intent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							serviceIntent = new Intent("com.mivorio.dev905565.app1037057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio597123_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout rather than taking the
			// stub's id.
			musicControls.setInflatedId(View.NO_ID);
			View inflatedView = musicControls.inflate();
			if (inflatedView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if still null, the same lazy pattern
		// updatePlayPauseButtons uses.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppName.getLabelResId(this);
		}

		// True when the track info dialog was showing or being fetched
		boolean restoringTrackInfo;
		if (savedState != null) {
			// restoringTrackInfo becomes true when the dialog was showing or when a lookup item
			// was saved, and it decides the playlist load age below.
			restoringTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");
			// The saved title is put back in the view at once, since updatePlaybackUi keeps an
			// existing non-placeholder title.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		boolean isNotification;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack picks a track to play once the service is bound; fromNotification
			// marks a launch from a notification.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			isNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			isNotification = false;
		}

		// A recreated screen or a launch from a notification never starts playback by itself.
		autoPlayPending = savedState == null && !isNotification;

		if (!Audio597123_PlaylistManager.isLoading(this)) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio597123_track_types, R.array.Audio597123_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The age limit is 0 when track info was showing or being fetched, and otherwise
				// one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, sent as the MAX_AGE_MILLISECS
				// extra.
				loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : (long) 24 * 60 * 60 * 1000);

			} else {
				// Not expandable: the list is built directly from the resource arrays under a
				// fixed key, with the saved modes, and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio597123/playlist_1037057_905565_597123";
				Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Audio597123_track_files, R.array.Audio597123_track_titles, R.array.Audio597123_track_descriptions, R.array.Audio597123_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {

			// A load is already running, so only a fresh start recomputes expandability, and the
			// refresh progress is shown while an expansion runs.
			if (savedState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio597123_track_types, R.array.Audio597123_track_files);
			}
			if (Audio597123_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the colors from the toolbar theme.
		applyThemeColors(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// The cleanup runs only when a task exists; cancelling before the task is
						// assigned leaves the fields as they are.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This overload of super takes the inflater and a false flag after the menu has been
		// adjusted.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {

		// The lookup is cancelled so that its result does not arrive after the screen is gone.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position and cursor are saved before the list is rebuilt by an
				// expansion.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// The share text prefers the service's live title (skipping the no_track
				// placeholder) plus the URI of a remote item, then the playlist's current item,
				// and finally the app label.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem audioItem = playlist.getCurrentItem();
					text = getNowPlayingText(audioItem);
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppName.getLabel(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				populateTrackInfoDialog();
				break;

			case 3:
				populateProgressDialog();
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				int selectedId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;

					default:
						selectedId = R.id.repeat_mode_off;
						break;
				}

				item = submenu.findItem(selectedId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio597123_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View trackInfoScrollView;
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// playerType is refreshed from the preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!playerBound && !bindRequested) {
			bindRequested = true;
			// The START action with PLAYER_TYPE 0 is the intent used for binding; BIND_AUTO_CREATE
			// creates the service if needed.
			Intent serviceIntent = new Intent("com.mivorio.dev905565.app1037057.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev905565.app1037057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev905565.app1037057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev905565.app1037057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev905565.app1037057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev905565.app1037057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev905565.app1037057.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev905565.app1037057.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();

	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio597123_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The service is unbound when a bind was requested, connected or not, and bindRequested is
		// reset so the next onStart binds again.
		if (playerBound || bindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		// The refresh progress is cleared, and so is the deferred request for it.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// Asks the playlist manager to load the saved playlist file. The outcome arrives as
		// PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
		Intent serviceIntent = new Intent("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.action.LOAD", null, this, Audio597123_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", "Audio597123_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

	private void expandPlaylist() {
		// Seeds the manager's static slot with an empty list that carries this screen's key and
		// current modes, then asks the manager to fill it from the four resource arrays and save
		// it afterwards. The result arrives as PLAYLIST_EXPANDED, and the refresh progress shows
		// meanwhile.
		Intent serviceIntent = new Intent("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio597123_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio597123/playlist_1037057_905565_597123";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		Audio597123_PlaylistManager.setLoadedPlaylist(builder.build());

		serviceIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597123_track_files);
		serviceIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597123_track_titles);
		serviceIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597123_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597123_track_types);
		serviceIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", "Audio597123_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		showRefreshAction();
	}

	private void checkStoragePermission(final int menuType, int position) {

		pendingType = menuType;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingType still holds menuType here unless another
										// request replaced it while the dialog was open.
										ActivityCompat.requestPermissions(Audio597123.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuType);
			}
		} else {
			switch (menuType) {
				case 1:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	private void requestSettingsPermission(int menuType, int position) {

		pendingType = menuType;
		pendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev905565.app1037057"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				});
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both exist and the service's playlist matches the one shown here; most
		// playback-related UI depends on this.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before Android M the write-settings permission needs no runtime check.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	private boolean isPhoneAvailable() {
		// A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports false.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showPermissionDialog(String message,
	                                  DialogInterface.OnClickListener listener,
	                                  DialogInterface.OnCancelListener cancelListener) {

		// One listener serves both buttons, and it tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void refreshList() {
		// Creates the adapter the first time and later only swaps its playlist, then restores the
		// saved scroll row. With both a playlist and a service, a launch track is played only when
		// the service is stopped, or paused on another list. The same rule plays track 0 for a
		// pending auto-play, and either way the request is consumed.
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio597123);
			recyclerView.setAdapter(adapter);
		} else {
			TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.setPlaylist(playlist);
			}
		}

		// These are the activity's own preferences, the same file savePlaybackState writes,
		// separate from getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist serviceList = audioService.getPlaylist();
				boolean matches = playlist.matches(serviceList);
				// Example: the service is paused on a different list, so matches is false and the
				// launch track plays; paused on this list, it is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {
				Playlist serviceList = audioService.getPlaylist();
				boolean matches = playlist.matches(serviceList);
				if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// With a preferences file, the stored name (default OFF) always gives the mode, since
		// valueOf returns a constant or throws on an unknown name. The playlist, service and OFF
		// fallbacks apply only when getPrefs returns null.
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode: the stored name (default SEQUENTIAL) wins whenever a
		// preferences file is returned.
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Applies the mode to the local list and to the service's list, reshuffling on SHUFFLE.
		// The service's list is reshuffled only when isIdentical does not report it the same as
		// the local one, which was just shuffled. The mode is then shown and stored synchronously
		// with commit.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.isIdentical(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE keeps the current icon and only tints it with the active color; SEQUENTIAL
		// restores the plain icon in the inactive color.
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView == null) {
			return;
		}

		int color;
		switch (shuffleMode) {

			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The service gets the mode first, then the local list, the indicator and the stored
		// preference; a non-empty message is shown as a toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView == null) {
			return;
		}

		int color;
		switch (repeatMode) {

			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
		}
		repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	private SharedPreferences getPrefs() {
		// The shared file that holds REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.mivorio.dev905565.app1037057.AudioActivity", Context.MODE_PRIVATE);
	}

	private void savePlaybackState() {

		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered in startProgressWhenReady and
		// replayed by onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}

		startProgressWhenReady = refreshItem == null;
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		startProgressWhenReady = false;
	}

	private void populateTrackInfoDialog() {

		if (!showingTrackInfo || trackInfoView == null) {
			return;
		}

		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		if (textView != null) {
			String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
			textView.setText(trackTitle);
		}

		View heading, line;

		heading = trackInfoView.findViewById(R.id.artist_heading);
		line = trackInfoView.findViewById(R.id.artist_line);
		textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoArtist);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		textView = (TextView) trackInfoView.findViewById(R.id.album_text);

		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoAlbum);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		textView = (TextView) trackInfoView.findViewById(R.id.year_text);

		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoYear);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoShoutcast);
				textView.setVisibility(View.VISIBLE);
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		textView = (TextView) trackInfoView.findViewById(R.id.description_text);

		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (textView != null) {
				textView.setText(trackInfoDescription);
				textView.setVisibility(View.VISIBLE);
				// The scroll offset is applied in a posted runnable, after the new text has been
				// laid out.
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollView.post(new Runnable() {
						@Override
						public final void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (textView != null) {
				textView.setVisibility(View.GONE);
			}
		}
	}

	private void populateProgressDialog() {
		// A live stream gets a StreamInfoTask unless its URL equals lastFailedUrl, in which case
		// empty info is shown at once. An asset is opened through the asset manager and read by
		// AssetInfoTask, and any other item by RemoteInfoTask. Each task is stored in pendingTask
		// so it can be cancelled, and a null pending item posts the error task.
		final AudioItem trackItem = pendingItem;
		if (trackItem != null) {
			if (trackItem.type.isLiveStream()) {
				final String url = trackItem.uri;
				if (isNewHtml(url)) {
					this.pendingItem = trackItem;
					StreamInfoTask streamTask = new StreamInfoTask(new Audio597123_TrackLookupAdapter(this, trackItem));

					pendingTask = streamTask;
					streamTask.execute(url);

				} else {
					showTrackInfo(trackItem, StreamInfo.empty());
				}
			} else {
				this.pendingItem = trackItem;
				TrackInfoCallback onFetch = new Audio597123_TrackInfoHandler(this, trackItem);

				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(onFetch);
					pendingTask = assetTask;
					try {
						String url = trackItem.uri;
						// Before a recreated screen has its playlist back, the path stays as it is.
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder)) {
							// Example: folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3".
							url = folder + "/" + url;
						}
						AssetFileDescriptor afd = getAssets().openFd(url);
						assetTask.execute(afd);

					} catch (IOException e) {
						// The asset could not be opened, so the lookup state is cleared and the
						// item's own data is shown through a posted task.
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Audio597123_TrackDisplayTask(this, trackItem));
						}
					}
				} else {
					RemoteInfoTask fetchTask = new RemoteInfoTask(onFetch);
					pendingTask = fetchTask;
					fetchTask.execute(trackItem.uri);
				}
			}
		} else {
			if (mainHandler != null) {
				mainHandler.post(new Audio597123_TrackErrorTask(this));
			}
		}
	}

	/**
	 * Clears the lookup state at once, then on the UI thread removes the progress dialog, fills
	 * the info fields and shows dialog 2. With real stream info, the song title goes under the
	 * item title after a blank line, for example "Radio" and "News" give "Radio", two line
	 * separators, then "News". Online status, listener counts and bitrate go in their own section.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		pendingTask = null;
		pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String shoutcast;

					// StreamInfo.empty() marks a failed or skipped fetch, so only the item's own
					// title is shown.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Any non-zero online value counts as online.
						shoutcast = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);

					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/** Ends the pending lookup as showTrackInfo does, so the dialog opens at its top. */
	void resetTrackInfo() {
		// Scroll is reset so that the next dialog opens at its top.
		pendingTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/** Pushes the track info fields into the dialog's views. */
	void updateTrackInfoFields() {
		populateTrackInfoDialog();
	}

	/** Takes the loading indicator down. */
	void hideLoadingIndicator() {
		removeDialog(3);
	}

	/**
	 * A null URL never counts as new. Any URL different from lastFailedUrl does, so a null lastFailedUrl
	 * makes every non-null URL new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	private void setRingtoneFromItem(int position, int ringtoneType) {

		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		boolean isStream = audioItem.type.isLiveStream();
		if (isStream) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		boolean isPhoneAvailable = isPhoneAvailable();
		if (!isPhoneAvailable && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev905565.app1037057.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.mivorio.dev905565.app1037057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev905565.app1037057.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		// Only the three RingtoneManager types used here have labels; any other value throws
		// IllegalArgumentException.
		int labelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(labelId);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTrackTitle(String title) {

		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTimeCurrent(String elapsed) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(elapsed);
		}
	}

	private void setTimeTotal(String duration) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(duration);
		}
	}

	private String getNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" from the parts present, adding a space and the URI
		// for a remote item. Example: title "Song", artist "A", no album, year "1999" gives "Song
		// (A, 1999)". Without a title the URI alone is used. The result is always wrapped in the
		// listening_to string.
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String trackDetails = title;
				if (hasArtist || hasAlbum || hasYear) {
					trackDetails = title + " (";
					if (hasArtist) {
						trackDetails += artist;
						if (hasAlbum) {
							trackDetails += ", " + album;
						}
						if (hasYear) {
							trackDetails += ", " + year;
						}
					} else if (hasAlbum) {
						trackDetails += album;
						if (hasYear) {
							trackDetails += ", " + year;
						}
					} else if (hasYear) {
						trackDetails += year;
					}
					trackDetails += ")";
				}

				if (item.isRemote()) {
					if (trackDetails.length() > 0) {
						trackDetails += " ";
					}
					trackDetails += item.uri;
				}

				nowPlaying = trackDetails;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	private void savePlaylist() {
		// The current playlist goes into the manager's static slot before the SAVE request, since
		// the intent carries only the file name.
		Intent serviceIntent = new Intent("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.action.SAVE", null, this, Audio597123_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", "Audio597123_playlist.json");
		Audio597123_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	private void updatePlaybackUi() {
		// The seek bar is found again on each call. It is enabled only when the service plays this
		// list; then its max, position, time texts and play/pause state follow the service, and
		// the title is replaced only when it is missing or is the no_track placeholder. Otherwise
		// everything is reset to 0:00 and no_track, and blinking stops.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService != null && isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());

				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTrackTitle());
				}

				int seekPosition = audioService.getPosition();
				String elapsed;
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					elapsed = TimeFormatter.format(seekPosition);
				} else {
					seekBar.setProgress(0);
					elapsed = "0:00";
				}
				setTimeCurrent(elapsed);

				int duration = audioService.getDuration();
				String durationText;
				if (duration != -1) {
					durationText = TimeFormatter.format(duration);
				} else {
					durationText = "0:00";
				}
				setTimeTotal(durationText);

				if (audioService.isPlaying()) {
					// Starts the once-a-second progress loop while playing.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only on this list; programmatic progress updates
					// are ignored here.
					if (!fromUser || audioService == null) {
						return;
					}
					if (isPlayingCurrentPlaylist()) {
						audioService.seekTo(progress);
					}
					String elapsedString = TimeFormatter.format(progress);
					setTimeCurrent(elapsedString);
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);

			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause only while playing this list, play
		// otherwise.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void stopBlinking() {
		// Needs the elapsed-time view to have been found; it is forced visible in case the blink
		// left it hidden.
		if (blinkHandler != null && timeCurrentView != null) {
			blinkHandler.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void playTrack(int index) {
		// The local cursor moves first, even without a service. The item must come from the
		// adapter and a service must exist. The service then gets this playlist and a PLAY intent
		// for the index; titleView is dropped so the title is looked up again, and an unbound
		// screen binds with the same intent.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = trackAdapter != null ? trackAdapter.getItem(index) : null;
		if (audioItem == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);

		Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		serviceIntent.putExtra("com.mivorio.dev905565.app1037057.extra.TRACK_INDEX", index);
		startService(serviceIntent);

		titleView = null;
		if (!playerBound) {
			bindRequested = true;
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackUi();
		}
	}

	private void mergePlaylist(Playlist newList) {
		// Moves the service onto a newly loaded list while keeping its place. When the service
		// holds another instance that matches the new list, the current index is kept if it still
		// points to the service's current item; otherwise the item is looked up in the new list by
		// item, then by URI. The new list also takes the service's player state.
		if (audioService == null || newList == null) {
			return;
		}

		Playlist audioPlaylist = audioService.getPlaylist();
		if (audioPlaylist != null) {
			Playlist.validate();
			// When the service already holds the very instance shown here, the index step is
			// skipped.
			if (!audioPlaylist.isSameInstance(playlist)) {
				if (!audioPlaylist.matches(newList)) {
					return;
				}
				int currentIndex = audioPlaylist.getCurrentIndex();
				// Example: the service's cursor is 3 but its current item is now at 5 in the new
				// list, so indexOf gives 5 and that becomes the new cursor.
				if (currentIndex == -1 || !AudioItem.isSameItem(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						currentIndex = newList.indexOf(item);
						if (currentIndex == -1) {
							currentIndex = newList.indexOf(item.uri);
						}
					} else {
						currentIndex = -1;
					}
				}

				// isValidIndex rejects -1 and out-of-range indexes, leaving the new list's own current
				// index.
				if (newList.isValidIndex(currentIndex)) {
					newList.setCurrentIndex(currentIndex);
				}
			}
			newList.playerState = audioService.getState();
		}
		audioService.setPlaylist(newList);
		audioService.startIndex = 0;
	}

	private void applyThemeColors(int accentColor) {

		if (accentColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
				activeColor = accentColor;
			}
		} else {
			activeColor = accentColor;
		}

		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(activeColor);
		}
		ImageView skipView = (ImageView) findViewById(R.id.prev);
		if (skipView != null) {
			skipView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		skipView = (ImageView) findViewById(R.id.next);
		if (skipView != null) {
			skipView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		timeText = (TextView) findViewById(R.id.time_total);
		if (timeText != null) {
			timeText.setTextColor(activeColor);
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev905565.app1037057.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev905565.app1037057.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced, so it tests the list that was shown before
				// the load.
				boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newList = Audio597123_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A freshly loaded list is saved back at once.
					savePlaylist();

					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					}
				}

			} else if ("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// As for a load, tested against the old list before playlist is replaced.
				boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist newList = Audio597123_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (setPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Cleared whether or not a list came back.
				hideRefreshAction();

			} else if ("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev905565.app1037057.Audio597123.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is turned into a PlaylistStatus; only ERROR_EXPANDING changes
				// the screen.
				String statusName = intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {

						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev905565.app1037057.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.STATE");
				intent.getIntExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);
				// valueOf turns the state name sent by the service into a PlayerState.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// A new track is loading: its title is shown, the pause button appears and the
					// position resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Pausing starts the blink of the elapsed time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
						break;

					// Stop resets the position and buttons; the title is blanked unless it is the
					// no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev905565.app1037057.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar == null) {
					return;
				}

				// A missing position extra counts as 0.
				int seekPosition = intent.getIntExtra("com.mivorio.dev905565.app1037057.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);

				String elapsedString = TimeFormatter.format(seekPosition);
				setTimeCurrent(elapsedString);

			} else if ("com.mivorio.dev905565.app1037057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				// An empty text becomes no_track. While the service is stopped, a real title on
				// screen is blanked instead of being replaced.
				String text = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {

					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}

				}
				setTrackTitle(text);

			} else if ("com.mivorio.dev905565.app1037057.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev905565.app1037057.broadcast.ERROR".equals(action)) {

				// A player error message takes the place of the track title.
				String errorMessage = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	final class CacheSyncTask extends AsyncTask {

		Audio597123 activity;

		@Override
		protected final Object doInBackground(Object[] params) {

			// Whether the list needs refreshing
			boolean updateList = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				// The flag is kept only on Wi-Fi, and queued downloads restart only when
				// isDownloadAllowed says so.
				boolean wifi = NetworkUtils.isWifi();
				boolean online = NetworkUtils.isDownloadAllowed();

				if (activity.audioService != null) {
					// When the service plays another list, the playing item is AudioItem.empty(),
					// so no row counts as playing.
					boolean matchesPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem playingItem;
					if (matchesPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;
							// AudioItem.empty() is the playing item when the service plays another
							// list, so no item matches then.
							boolean isPlayingItem = item.isSameAs(playingItem);

							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								// A flagged item keeps its flag only on Wi-Fi with the file still
								// on disk; otherwise the flag is cleared.
								if (cacheItem.flagged) {
									if (!(wifi && activity.cachedFileExists(cacheItem.filePath))) {
										activity.audioCacheService.setItemFlag(url, false);
										updateList = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifi && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									updateList = true;
								}

								CacheItem.CacheState state = cacheItem.state;

								if (online && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!matchesPlaylist || !isPlayingItem)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									updateList = true;
								}
							}

							// The playing row takes STREAMING, PLAYING or PAUSED from the service;
							// a service that is neither playing nor paused leaves the row
							// unchanged and does not count as a change.
							if (matchesPlaylist && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								}
								updateList = true;
							}
						}
					}
				} else {
					// With no player service, only the flag and downloaded-file checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);

								if (cacheItem.flagged) {
									if (wifi && activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifi && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								updateList = true;
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(updateList);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {

			boolean updateList = (Boolean) result;
			if (isCancelled() || !updateList) {
				return;
			}

			if (activity.recyclerView != null) {
				RecyclerView.Adapter trackAdapter = activity.recyclerView.getAdapter();
				if (trackAdapter != null) {
					trackAdapter.notifyDataSetChanged();
				}
			}
		}
	}

}
