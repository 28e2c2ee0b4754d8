/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls that drive a bound AudioService through started intents. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio597108_PlaylistManager, whose result comes back as a local broadcast that replaces the
 * playlist and hands it to the service. onStart binds the service and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so service broadcasts update the views between
 * those calls. Track info runs from a context menu entry through a progress dialog (id 3) and a
 * lookup task to the info dialog (id 2).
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own TrackListAdapter item
 * click and item menu listener, so taps and context menus on list rows come back to onItemClick,
 * onCreateItemMenu and onContextItemSelected here.
 */
public class Audio597108 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.ItemMenuListener {
	private static boolean defaultEnabled = true;

	/**
	 * Static, so every instance shares one checker; isParentReachable asks it whether the material
	 * theme is supported.
	 */
	private static ThemeChecker activityHelper = new ThemeChecker();

	/**
	 * Set and cleared only by cacheServiceConnection.
	 */
	private boolean cacheBound;
	/**
	 * Filled from the binder in cacheServiceConnection. Every use checks for null; while it is
	 * null, download and delete actions are sent to AudioCacheService as started intents instead,
	 * and cancel, restart-progress and the cache sync loops are skipped.
	 */
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a background pass does not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The string resource id of the app's label. -1 means it has not been looked up yet; onCreate
	 * fills it from AppName.getLabelResId only while it still holds this value.
	 */
	int appNameResId = -1;
	/**
	 * -1 means no request is waiting. Otherwise 1 is ringtone, 2 notification sound and 3 alarm
	 * sound; the same number is used as the permission request code, so onRequestPermissionsResult
	 * can map it back. It is always set and reset together with pendingTrackIndex.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the track waiting for a permission answer; -1 when nothing waits.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Created once by showToast and reused, so a new message replaces the text of the one already
	 * showing instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * Starting colours; applyThemeColors replaces both from the toolbar theme or the toolbar
	 * swatch before the controls are tinted.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Last text given to setTrackTitle. It is saved in instance state and compared with the
	 * no_track string to tell a real title from the placeholder.
	 */
	private String statusText;

	/**
	 * True when the track arrays need the playlist manager to expand them; decides whether
	 * onRestart reloads and onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. refreshList or the
	 * playback connection uses it once to start track 0 and then clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
	 * priority over autoPlayPending and is cleared once used.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Set when refresh progress was asked for before the refresh menu item existed;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefreshAction;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Fields of the track info dialog. They are saved and restored with instance state so dialog 2
	 * can be filled again after the activity is recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated view of dialog 2; onPrepareDialog and onSaveInstanceState find the text and scroll
	 * views inside it.
	 */
	private View trackInfoDialogView;
	/**
	 * The item whose info lookup is running or about to run. It is saved as a parcelable, so a
	 * recreated activity with a pending lookup starts over when dialog 3 is prepared again.
	 */
	AudioItem pendingTrackInfoItem;
	private int rotation = -1;
	/**
	 * The uri compared by isNotLastBad; a live stream with this uri is not looked up again. It is
	 * saved and restored with instance state.
	 */
	volatile String lastFailedUrl;
	private Playlist playlist;
	private AudioCacheControl cacheControl;
	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	ActionTask trackInfoTask;
	private int toolbarColor;
	/**
	 * serviceBound is true once the connection reports the service; serviceBinding is true from
	 * the bind request. Together they stop onStart from binding twice and tell onStop to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Feature switches read by onCreateItemMenu, onContextItemSelected and onCreateOptionsMenu to
	 * offer or hide each action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean timeBlinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A Handler with no looper argument uses the looper of the thread that constructs it, which
	 * for an activity is the main thread, so the runnables posted to it touch views on that
	 * thread.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Lowercases "Audio" and appends a suffix, giving "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * False for a null uri or one equal to lastFailedUrl. With lastFailedUrl null, any non-null
	 * uri gives true.
	 */
	private boolean isNotLastBad(String uri) {
		return (uri != null) && (!uri.equals(lastFailedUrl));
	}

	/**
	 * Both the OK and the Cancel button report to positiveListener, which tells them apart by its
	 * which argument; a back press or outside touch reaches cancelListener instead.
	 */
	private void showConfirmDialog(String msg,
			DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(msg).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private boolean isCached(String key) {
		// False while the cache service is not bound or the key is null or empty; otherwise the
		// key is turned into a path by the service and the file's existence decides.
		return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getFilePath(key)).exists();
	}

	/**
	 * Stores the pending pair first because the answer arrives later, in onActivityResult, which
	 * needs both to retry.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				// Any button other than BUTTON_POSITIVE, and a cancel, drops the pending
				// request.
				case DialogInterface.BUTTON_POSITIVE:
					// The package uri makes the system settings screen open on this app's own
					// write-settings switch; request code 50 is the one onActivityResult checks.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev905565.app1037057"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Three outcomes: storage permission missing with a rationale to show asks through a confirm
	 * dialog first; missing without one requests it at once; already granted sets the sound now.
	 * For example type 2 with index 5 and the permission granted calls setRingtoneOfType(5,
	 * TYPE_NOTIFICATION) and clears the pending pair.
	 */
	private void setRingtoneWithPermission(int permissionType, int trackIndex) {
		pendingPermissionType = permissionType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field, not the parameter, because the click comes later;
							// the field still holds permissionType unless another request replaced
							// it meanwhile.
							ActivityCompat.requestPermissions(Audio597108.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
							break;

						default:
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The permission type is the request code, so the result callback knows which
				// sound to set.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
			}
		} else {

			// A type outside 1 to 3 sets nothing, but the pending pair is still cleared below.
			switch (permissionType) {
			case 1:
				setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			// Permission automatically granted on sdk<23 upon installation
			result = true;
		}
		return result;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file with the given maximum
	 * age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver; callers pass 86400000 ms (24 hours) or 0.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.action.LOAD", null, this,
				Audio597108_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", "Audio597108_playlist.json");
		intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code from requestWriteSettingsPermission. resultCode is not used; the
		// permission is checked again directly, and the retry goes through
		// setRingtoneWithPermission so storage permission is still checked. If it is still denied,
		// the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio597108_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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

	/**
	 * The parent screen is reported reachable only when the shared ThemeChecker says the material
	 * theme is supported.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isThemeSupported(this, "material");
	}

	/* Activity functions */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indices are ignored so no playback starts for a row without a position.
		if (index < 0) {
			return;
		}
		playTrack(index);
		String cat = getAnalyticsEventName();
		String event = getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id carries the track index and its group id carries the action (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected switches on.
	 * Invalid indices get no entries at all.
	 */
	@Override
	public final void onCreateItemMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices that report a phone type. isPhoneSupported
			// also counts a missing TelephonyManager as having one.
			if (ringtoneEnabled && isPhoneSupported()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the whole playlist to the service and starts it at the playlist's current
			// index, or at 0 without a playlist. Nothing happens while the service is not bound.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.mivorio.dev905565.app1037057.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);
					startService(intent);
					String cat = getAnalyticsEventName();
					String event = getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist it moves to the previous track itself;
				// otherwise only the local playlist's current index moves and the list is redrawn
				// to show it.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service advances when it holds this playlist, else
				// the local playlist advances with a MANUAL reason and the list redraws.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between two modes; any mode other than SEQUENTIAL counts as on
				// and is switched to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set by onCreateItemMenu; -1 means the item carries no
		// track and is passed to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			Intent intent = null;
			boolean logEvent = false;
			switch (item.getGroupId()) {
			// Sound actions check the write-settings permission first. When it is granted,
			// setRingtoneWithPermission goes on to the storage permission; when not, the settings
			// screen is requested and onActivityResult resumes the same action.
			case 1: // Ringtone
				if (ringtoneEnabled) {
					// Check for WRITE_SETTINGS permission
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2: // Notification sound
				if (notificationEnabled) {
					// Check for WRITE_SETTINGS permission
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3: // Alarm sound
				if (alarmEnabled) {
					// Check for WRITE_SETTINGS permission
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			// Builds the share text for the chosen row; if it comes out empty, a line naming the
			// app's label is shared instead. Failures toast instead of opening the chooser.
			case 4: // Share
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem current = playlist.getItem(index);
						if (current != null) {
							String text = buildNowPlayingText(current);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppName.getLabel(this, appNameResId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6: // Track info
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);
					if (current != null) {
						// The isLiveStream result is discarded. The live check that decides the lookup
						// path is repeated in onPrepareDialog for dialog 3.
						current.type.isLiveStream();
						// The item is stored before showDialog so onPrepareDialog for dialog 3
						// knows what to look up.
						pendingTrackInfoItem = current;
						showDialog(3);
					}
				}
				break;
			// Download then play: a play intent for AudioService with the track index, playlist
			// id, the manager's action prefix, the title and a pending load-playlist intent is
			// wrapped in a PendingIntent and given to the cache service, which can fire it when
			// the download ends. Only cacheable, non-live items qualify.
			case 11:	// Download and play
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);
					if (current != null && current.isCacheable() && !current.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// system does not treat it as matching an earlier one that differs only in
						// extras.
						int requestCode = IdGenerator.next();
						Playlist curPlaylist = playlist;
						String title = current.title;

						// Create an intent and wrap it in pending intent
						Intent playIntent = new Intent("com.mivorio.dev905565.app1037057.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev905565.app1037057.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);
						if (curPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYLIST_ID", curPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYLIST_MANAGER_PREFIX",
								Audio597108_PlaylistManager
										.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev905565.app1037057.extra.TITLE", title);
						}
						// Create load intent and wrap it in pending intent
						Intent loadPlaylistIntent = Audio597108_PlaylistManager
								.createLoadIntent(this, "Audio597108_playlist.json");
						PendingIntent pendingLoadPlaylistIntent = PendingIntent.getService(this,
								IdGenerator.next(), loadPlaylistIntent, 0);
						playIntent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylistIntent);

						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service downloads directly; otherwise the cache
							// service is started with a DOWNLOAD action carrying the uri, the
							// autoplay flag and the play PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.download(current.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev905565.app1037057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", current.uri);
								cacheIntent.putExtra("com.mivorio.dev905565.app1037057.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev905565.app1037057.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only: the item is queued on the bound service or sent with AUTOPLAY false;
			// live and non-cacheable items are skipped.
			case 12:	// Download
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);
					if (current != null && current.isCacheable() && !current.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.queueDownload(current.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev905565.app1037057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", current.uri);
							cacheIntent.putExtra("com.mivorio.dev905565.app1037057.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent path for it.
			case 13:	// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem current = playlist.getItem(index);
					if (current != null) {
						audioCacheService.cancelDownload(current.uri);
					}
				}
				break;
			case 14:	// Play
			case 15:
				playTrack(index);
				logEvent = true;
				break;
			// Pause acts only when the service holds this playlist and the chosen row is its
			// current track; autostart is turned off before pausing.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					boolean playlistIsCurrent = (playlist.matches(audioService
							.getPlaylist()));
					playlistIsCurrent = playlistIsCurrent && playlist.isCurrentIndex(index);
					if (playlistIsCurrent) {

						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(
								audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Stop follows the same rule as pause: only the service's current track of this
			// playlist is stopped.
			case 17: // Stop
				if (audioService != null && playlist != null) {
					boolean playlistIsCurrent = (playlist.matches(audioService
							.getPlaylist()));
					playlistIsCurrent = playlistIsCurrent && playlist.isCurrentIndex(index);
					if (playlistIsCurrent) {

						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						intent = new Intent(
								audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				break;
			// On the service's current track, playback seeks to 0 and the saved progress is reset;
			// on any other row only the cache service's saved progress is reset. The list redraws
			// when either happened.
			case 18: // Restart from beginning
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
						progressReset = true;
					}
					if (progressReset) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or through a started DELETE
			// intent when the cache service is not bound.
			case 19: // Delete cached file
				if (playlist != null) {
					AudioItem current = playlist.getItem(index);
					if (current != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(current.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev905565.app1037057.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.mivorio.dev905565.app1037057.extra.FROM_URI",
									current.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			if (logEvent) {
				String cat = getAnalyticsEventName();
				String event = getActivityTitleForAnalytics();
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed.
		return true;
	}

	/**
	 * The controls stub must be inflated before the buttons are looked up. Restored state is read
	 * before the playlist source is chosen, because a shown or pending track info changes the
	 * load's maximum age.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio597108_activity_title);
		ViewStub contentPlaceholder = (ViewStub) findViewById(R.id.music_controls);
		if (contentPlaceholder != null) {
			contentPlaceholder.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the ids of its own children, which the
			// findViewById calls below depend on.
			contentPlaceholder.setInflatedId(View.NO_ID);
			View componentLayout = contentPlaceholder.inflate();
			if (componentLayout == null) {
				contentPlaceholder.setVisibility(View.GONE);
			}
		}

		// The button fields are filled once here, and updatePlayButtons looks them up again if
		// they are still null.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The recycler view is used without a null check here and in many later methods, so the
		// layout must contain it.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppName.getLabelResId(this);
		}
		boolean gettingTrackInfo = false;
		// gettingTrackInfo becomes true when the info dialog was open or a lookup was still
		// running.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Example: first launch from the launcher gives true; a launch with fromNotification true,
		// or any recreation with saved state, gives false.
		autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

		// With the manager idle: an expandable playlist is loaded by the service (max age 0
		// instead of 24 hours while track info is shown or pending) and arrives later by
		// broadcast, while a fixed one is built here from the resource arrays with the stored
		// shuffle and repeat modes and shown at once.
		if (!Audio597108_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio597108_track_types, R.array.Audio597108_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio597108/playlist_1037057_905565_597108";
				Playlist.PlaylistBuilder trackBuilder = builder.withTracks(this, R.array.Audio597108_track_files, R.array.Audio597108_track_titles, R.array.Audio597108_track_descriptions, R.array.Audio597108_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClass = getClass().getName();
				playlist = trackBuilder.build();
				refreshList();
			}
		} else {
			// With the manager busy, its broadcast will deliver the playlist. Only a fresh start
			// recomputes the expandable flag, and a running expansion shows the refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio597108_track_types, R.array.Audio597108_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio597108_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyThemeColors to derive the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialogs shown by id are created once here and prepared in onPrepareDialog on every
	 * showDialog call; removeDialog drops the instance so the next showDialog creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoDialogView)
					.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				// Cancelling the progress dialog ends the running lookup, drops the pending item
				// and removes the dialog so the next lookup gets a fresh one. With no task
				// running, nothing changes.
				public final void onCancel(DialogInterface dlg) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is on, the share item always sits in the action bar with the share icon;
		// otherwise it is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be expanded; its reference is stored
		// for showRefreshProgress and hideRefreshProgress.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Progress may have been asked for before the menu existed. showRefreshProgress left
			// startProgressWhenReady set for exactly this case.
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling the lookup here stops it from reporting into a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			// The share text prefers the service's title, unless it is the no_track placeholder,
			// plus the uri for a remote item; for example title "Song" on a remote item gives the
			// listening_to text for "Song", a space, then the uri. Without a service track, the
			// local current item's text is used, and empty text falls back to the app label.
			String trackTitle = "";
			if ((audioService != null) && (audioService.hasTrack())) {
				String serviceTitle = audioService.getTrackTitle();
				if (serviceTitle != null && serviceTitle.length() > 0 && (!serviceTitle.equals(getString(R.string.no_track)))) {
					trackTitle = getString(R.string.listening_to, serviceTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				AudioItem current = playlist.getCurrentItem();
				trackTitle = buildNowPlayingText(current);
			}
			if (trackTitle.length() == 0) {
				trackTitle = getString(R.string.listening_to, AppName.getLabel(this, appNameResId));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(intent);
			handled = true;
			break;
		// Scroll position and current track are saved before expansion replaces the playlist.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			String cat = getAnalyticsEventName();
			String event = getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle choices do not set handled, so the superclass is also asked about the item.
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
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position and current track so refreshList can scroll back later.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 3:
			// Chooses how to look up info: a live stream queries stream info unless its uri last
			// failed; a local asset is opened under the playlist folder and read by AssetInfoTask;
			// anything else is read remotely. Each task's handler reports back through
			// showTrackInfo or the other package-level methods.
			if (pendingTrackInfoItem != null) {
				AudioItem pendingItem = pendingTrackInfoItem;

				boolean isLive = pendingItem.type.isLiveStream();
				if (isLive) {
					// A live uri that matches lastFailedUrl is not looked up again; empty stream
					// info is shown instead.
					if (isNotLastBad(pendingItem.uri)) {
						pendingTrackInfoItem = pendingItem;
						TrackLookupAdapter handler = new TrackLookupAdapter(this, pendingItem);
						StreamInfoTask task = new StreamInfoTask(handler);
						trackInfoTask = task;
						task.execute(pendingItem.uri);
					} else {
						showTrackInfo(pendingItem, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = pendingItem;
					TrackInfoHandler handler = new TrackInfoHandler(this, pendingItem);
					boolean isAsset = pendingItem.isAsset();
					if (isAsset) {
						AssetInfoTask task = new AssetInfoTask(handler);
						trackInfoTask = task;
						try {
							String asset = pendingItem.uri;
							// Before a recreated screen has its playlist back, the path stays as it is.
							String dir = playlist != null ? playlist.folder : null;
							if (!((dir == null) || ("".equals(dir)))) {
								asset = dir + "/" + asset;
							}
							AssetFileDescriptor fd = getAssets().openFd(asset);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackDisplayTask(this, pendingItem));
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(handler);
						trackInfoTask = task;
						task.execute(pendingItem.uri);
					}
				}
			} else {
				// With no pending item, such as after cancelling, a TrackErrorTask is posted.
				if (mainHandler != null) {
					mainHandler.post(new TrackErrorTask(this));
				}
			}
			break;
		case 2:
			// Each section below follows one rule: a null or empty value hides its heading, line
			// and text, and a non-empty value shows all three. The title instead falls back to the
			// track_has_no_title string.
			if (showingTrackInfo && (trackInfoDialogView != null)) {
				TextView titleView = (TextView) trackInfoDialogView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistLabelView = trackInfoDialogView.findViewById(R.id.artist_heading);
				View artistUl = trackInfoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoDialogView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.VISIBLE);
					}
					if (artistUl != null) {
						artistUl.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistLabelView != null) {
						artistLabelView.setVisibility(View.GONE);
					}
					if (artistUl != null) {
						artistUl.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumLabelView = trackInfoDialogView.findViewById(R.id.album_heading);
				View albumUl = trackInfoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoDialogView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumLabelView != null) {
						albumLabelView.setVisibility(View.VISIBLE);
					}
					if (albumUl != null) {
						albumUl.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumLabelView != null) {
						albumLabelView.setVisibility(View.GONE);
					}
					if (albumUl != null) {
						albumUl.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Update year
				View yearLabelView = trackInfoDialogView.findViewById(R.id.year_heading);
				View yearUl = trackInfoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoDialogView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearLabelView != null) {
						yearLabelView.setVisibility(View.VISIBLE);
					}
					if (yearUl != null) {
						yearUl.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearLabelView != null) {
						yearLabelView.setVisibility(View.GONE);
					}
					if (yearUl != null) {
						yearUl.setVisibility(View.GONE);

					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Update SHOUTcast metadata
				View shoutcastLabelView = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastUl = trackInfoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoDialogView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastLabelView != null) {
						shoutcastLabelView.setVisibility(View.VISIBLE);
					}
					if (shoutcastUl != null) {
						shoutcastUl.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastLabelView != null) {
						shoutcastLabelView.setVisibility(View.GONE);
					}
					if (shoutcastUl != null) {
						shoutcastUl.setVisibility(View.GONE);

					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				// Update description
				View descLabelView = trackInfoDialogView.findViewById(R.id.description_heading);
				View descUl = trackInfoDialogView.findViewById(R.id.description_line);
				final TextView descText = (TextView) trackInfoDialogView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descLabelView != null) {
						descLabelView.setVisibility(View.VISIBLE);
					}
					if (descUl != null) {
						descUl.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new description text has been
							// laid out; trackInfoScrollY comes from saved state or is 0 after
							// showTrackInfo.
							scrollView.post(new Runnable() {
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descLabelView != null) {
						descLabelView.setVisibility(View.GONE);
					}
					if (descUl != null) {
						descUl.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}

			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry that matches the current shuffle mode; any mode other than
		// SEQUENTIAL checks the on entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int modeMenuItem = shuffleMode == (Playlist.ShuffleMode.SEQUENTIAL) ? (R.id.shuffle_mode_off) : (R.id.shuffle_mode_on);
				MenuItem shuffleModeItem = shuffleMenu.findItem(modeMenuItem);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeMenu = repeatItem.getSubMenu();
			if (repeatModeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeMenuItem;
				// Repeat modes map to their submenu entries, with OFF as the default.
				switch (repeatMode) {
				case OFF:
				default:
					modeMenuItem = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					modeMenuItem = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					modeMenuItem = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatModeItem = repeatModeMenu.findItem(modeMenuItem);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the permission types from setRingtoneWithPermission, and the track
		// comes from pendingTrackIndex stored then. A denial sets nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared after every result, including codes handled by the
		// superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For an expandable playlist, a manager status of EXPANDED runs the expansion again and
		// SAVED reloads the file with a 24-hour maximum age; other statuses change nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio597108_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks a configuration-change recreation; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the pending item lets onCreate mark a lookup as in progress after recreation.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows; otherwise
		// no offset is written and onCreate restores 0.
		if (showingTrackInfo && (trackInfoDialogView != null)) {
			View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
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
		// The player type is read again on every start, so a preference change made elsewhere is
		// picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		// The flags stop a second bind while one is requested or held; onStop unbinds and clears
		// both.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev905565.app1037057.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so they receive only broadcasts sent inside
		// this app's process; each is registered only when its field is null, and onStop
		// unregisters and nulls it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev905565.app1037057.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev905565.app1037057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev905565.app1037057.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev905565.app1037057.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev905565.app1037057.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev905565.app1037057.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev905565.app1037057.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the idle state right away; the service connection redraws once the service is
		// known.
		refreshPlaybackUi();

	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && (!Audio597108_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is called once a bind was requested, connected or not. Both flags are reset
		// so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;
		progressSeekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
		// -1 means the swatch has no primary colour, so the controls keep their background; the
		// accent is still applied.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	// ///////////// //
	// AsyncTasks    //
	// ///////////// //
	final class CacheSyncTask extends AsyncTask
	{
		Audio597108 activity;

		@Override
		protected final void onCancelled()
		{
		};

		@Override
		protected final Object doInBackground(Object[] values)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Nothing is checked without both a playlist and a bound cache service.
			if (playlist != null && activity.audioCacheService != null) {
				boolean onWifi = NetworkUtils.isWifi();
				boolean online = NetworkUtils.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is compared, so no
					// track here counts as current.
					AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(current);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A flagged item stays flagged only when on Wi-Fi and its file
								// exists; a downloaded, unflagged item becomes flagged under the
								// same test, otherwise its state drops to NONE.
								if (cacheItem.flagged) {
									boolean isDownloaded = onWifi && activity.isCached(cacheItem.filePath);
									if (!isDownloaded) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isDownloaded = onWifi && activity.isCached(cacheItem.filePath);
									if (isDownloaded) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// A queued item is queued again while downloads are allowed, if it
								// is cacheable and not live; an item marked playing or streaming
								// that is not the service's current track is set to STOPPED.
								if (online && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.queueDownload(item.uri);
									}
								} else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && (!(isCurrentPlaylist && (isCurrentTrack)))) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (isCurrentPlaylist && (isCurrentTrack)) {
								AudioCacheService audioCacheService = activity.audioCacheService;
								if (activity.audioService.isPlaying()) {
									audioCacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the flag and downloaded-state checks run;
					// no play states are changed.
					int itemCount = activity.playlist.size();
					for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged) {
									boolean isDownloaded = onWifi && activity.isCached(cacheItem.filePath);
									if (!isDownloaded) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isDownloaded = onWifi && activity.isCached(cacheItem.filePath);
									if (isDownloaded) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && changed && (activity.playlistView != null)) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	// ///////////////// //
	// Private Methods   //
	// ///////////////// //

	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				activeColor = accentColor;
			}
		} else {
			activeColor = accentColor;
		}
		inactiveColor = activeColor;
		int brightnessTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (brightnessTheme != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, brightnessTheme), activeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Joins the title with whichever of artist, album and year are present in brackets, adds the
	 * uri for remote tracks, and formats the result into the listening_to string. Example: title
	 * "Song", artist "A", year "2001", no album, local track gives "Song (A, 2001)". Without a
	 * title the uri alone is used; a null track gives empty text.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlaying = "";
		if (track != null) {
			String title = track.title;
			String sTitle;
			if ((title != null) && (title.length() > 0)) {
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					sTitle = title + " (";
				} else {
					sTitle = title;
				}
				if (hasArtist) {
					sTitle += artist;
					if (hasAlbum) {
						sTitle += (", " + album);
					}
					if (hasYear) {
						sTitle += (", " + year);
					}
				} else if (hasAlbum) {
					sTitle += album;
					if (hasYear) {
						sTitle += (", " + year);
					}
				} else if (hasYear) {
					sTitle += year;
				}
				if (hasArtist || hasAlbum || hasYear) {
					sTitle += ")";
				}
				if (track.isRemote()) {
					nowPlaying = ((sTitle.length() > 0) ? sTitle + " " : sTitle) + track.uri;
				} else {
					nowPlaying = sTitle;
				}

			} else {
				String uri = track.uri;
				if ((uri != null) && (uri.length() > 0)) {
					nowPlaying = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Builds an empty playlist with the key and current modes, hands it to the manager through its
	 * static current playlist, then sends the resource ids of the track arrays to be expanded and
	 * saved. The PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status hides the progress shown
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio597108_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio597108/playlist_1037057_905565_597108";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		Audio597108_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597108_track_files);
		intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597108_track_titles);
		intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597108_track_descriptions);
		intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597108_track_types);
		intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", "Audio597108_playlist.json");
		intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private boolean isPhoneSupported() {
		// Check whether the device has telephony
		boolean supported = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				TELEPHONY_SERVICE);
		// A device with no TelephonyManager counts as supported; only a reported phone type of
		// NONE gives false.
		supported = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return supported;
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, shuffling each when
	 * switching to SHUFFLE; the service's playlist is shuffled when there is no local one or
	 * isIdentical returns false for it. The mode is stored by enum name, for getShuffleMode to
	 * read back, and a non-empty message is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		// Save locally (in case service is inactive)
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == (Playlist.ShuffleMode.SHUFFLE)) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == (Playlist.ShuffleMode.SHUFFLE)) {
				if ((playlist != null) ? (!servicePlaylist.isIdentical(playlist)) : (true)) {
					servicePlaylist.shuffle();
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
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the indicator, and stores
	 * the enum name for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Needs mounted external storage and a valid track. Live streams are refused, and the ringtone
	 * type is refused on a device without a phone; otherwise the item, playlist folder and type
	 * are handed to SetRingtoneService, whose result comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneOfType(int index, int ringtoneType) {
		String extStatus = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(extStatus)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					boolean isLive = item.type.isLiveStream();
					if (isLive) {
						String setRingtoneTypeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
								getString(
										R.string.unable_to_set_live_stream,
										setRingtoneTypeName),
								Toast.LENGTH_LONG).show();

					} else {
						// Don't try to set a ringtone that is unlikely to work
						if (!isPhoneSupported() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev905565.app1037057.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev905565.app1037057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev905565.app1037057.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);

					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String setRingtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, setRingtoneTypeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True when the service holds a playlist matching this one, whether or not it is actually
	 * playing.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * A named preferences file, separate from the activity's own preferences used by
	 * savePlaybackState and refreshList.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev905565.app1037057.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * With a stored or default name, valueOf yields a mode, so the playlist and service fallback
	 * is reached only if getPrefs returns null. A stored string that is not a ShuffleMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Stored preference first, then the playlist, then the service
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = ((prefs != null) ? (Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))) : (null));
		if (shuffleMode == null) {
			shuffleMode = playlist != null
					? playlist.shuffleMode : (audioService != null ? audioService
							.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return shuffleMode;
	}

	/**
	 * Same order and edge cases as getShuffleMode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = ((prefs != null) ? (Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))) : (null));
		if (repeatMode == null) {
			repeatMode = playlist != null
					? playlist.repeatMode : (audioService != null ? audioService
							.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return repeatMode;
	}

	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.action.SAVE", null, this,
				Audio597108_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", "Audio597108_playlist.json");
		Audio597108_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
	 * and current index of the local playlist.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			int index = (firstVisible != RecyclerView.NO_POSITION) ? (firstVisible) : (0);
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}


	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
	 * the service holds this playlist.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlaying = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle gets the active colour; sequential, or any other mode, gets the shuffle icon in the
	 * inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color = activeColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending in the
	 * active colour; OFF and any other mode use the plain icon in the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color = activeColor;
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Refreshes both indicators from the stored modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * If the refresh item does not exist yet, startProgressWhenReady stays true so
	 * onCreateOptionsMenu can show the progress once it does.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startWhenReady = false;
		}
		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Clearing the flag keeps a later onCreateOptionsMenu from showing the progress again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * statusText is recorded even when the view is missing, so the text is saved and restored with
	 * instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void startTimeBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Stopping forces the time view visible, since the blinker may have left it invisible.
	 */
	private void stopTimeBlinking() {
		if ((timeBlinker != null) && (currentTimeView != null)) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (progressSeekBar == null) {
			progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressSeekBar != null) {
			progressSeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * When stream info is present and is not the empty instance (compared by reference), the title
	 * gains two line breaks and the song title, and a five-line status block is built: online
	 * state, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
	 * cleared so those sections hide.
	 */
	private void applyTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		if ((streamInfo != null) && (streamInfo != (StreamInfo.empty()))) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ? (item.title + newline + newline + streamInfo.getSongTitle()) : (item.title);
			shoutcast = getString(streamInfo.online != 0 ? (R.string.metadata_status_online) : (R.string.metadata_status_offline)) + newline +
					getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline +
					getString(R.string.metadata_bitrate, streamInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the lookup state at once, then on the main thread removes the progress dialog, fills
	 * the fields, resets the scroll offset and shows dialog 2, which onPrepareDialog populates.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					applyTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBad(item.uri);
				}
			});
		}
	}

	/** Ends the pending lookup as showTrackInfo does, so the dialog opens at its top. */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/** Pushes the track info fields into dialog 2's views, which onPrepareDialog does when it shows. */
	void updateTrackInfoFields() {
		if (showingTrackInfo && (trackInfoDialogView != null)) {
			showDialog(2);
		}
	}

	/** Takes the progress dialog down. */
	void hideLoadingIndicator() {
		removeDialog(3);
	}

	/**
	 * Gives the service a new playlist while keeping its current track. If the service holds
	 * another playlist object, it must match the new one or nothing is handed over. The current
	 * index is the service's own when its item agrees with the service's current item; otherwise
	 * the item is found in the new playlist by item, then by uri. Example: service at 3 with a
	 * different current item found at 5 in the new playlist sets index 5.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// Callers set the playlist field to the new playlist first, so this asks whether
				// the service already holds that same object.
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ((currentIndex == -1) || (!AudioItem.isSameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentIndex = newPlaylist.indexOf(current);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(current.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	// ///////////////////// //
	// BroadcastReceivers    //
	// ///////////////////// //
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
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
			if ("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// serviceWasActive is computed before the playlist is replaced: the service has no
				// playlist or one matching the old local playlist.
				boolean serviceWasActive = audioService != null && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = (Audio597108_PlaylistManager.getCurrentPlaylist());
				if (newPlaylist != null) {
					// The loaded playlist takes the stored modes, goes to the service, fills the
					// list and is saved again.
					playlist = newPlaylist;
					playlist.repeatMode = (repeatMode);
					playlist.shuffleMode = (shuffleMode);
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					if (serviceWasActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					refreshPlaybackUi();
					// A service paused on this playlist starts the time blinking again.
					if (audioService != null && isPlaylistPlaying() && (audioService.getState() == AudioService.PlayerState.Paused)) {
						startTimeBlinking();
					}
				}
			} else if ("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// A missing or too-old saved playlist is rebuilt by expanding the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceWasActive = audioService != null && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = (Audio597108_PlaylistManager.getCurrentPlaylist());
				// Adopted like a loaded playlist but not saved here, since the expansion request
				// asked the manager to save; the refresh progress is hidden even when no playlist
				// came back.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = (repeatMode);
					playlist.shuffleMode = (shuffleMode);
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (serviceWasActive) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev905565.app1037057.Audio597108.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING changes the screen, by hiding the progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:

						break;

					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so another screen's
			// playback does not move these controls.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev905565.app1037057.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.STATE");
				intent.getIntExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
				// Paused shows play and blinks the time; Stopped resets progress and clears a real
				// title; Playing redraws everything; Preparing shows the service's title and
				// zeroes progress. Every state then redraws the list.
				switch (state) {
				case Paused:
					updatePlayButtons(false);
					startTimeBlinking();
					break;
				case Stopped:
					resetProgress();
					updatePlayButtons(false);
					stopTimeBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					stopTimeBlinking();
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayButtons(true);
					stopTimeBlinking();

					if (progressSeekBar != null) {
						progressSeekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev905565.app1037057.broadcast.POSITION_CHANGED".equals(action)) {
				// Only updates a seek bar already looked up; the position is shown as the bar's
				// progress and as formatted time.
				if (progressSeekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev905565.app1037057.extra.SEEK_POSITION",
							0);

					progressSeekBar.setProgress(seekPosition);
					setCurrentTimeText(
							TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev905565.app1037057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev905565.app1037057.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; non-empty text is blanked while the
				// service is stopped and the title is not the placeholder.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev905565.app1037057.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev905565.app1037057.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.ERROR_MESSAGE");
				// A non-null error message replaces the track title.
				if (errMsg != null) {

					setTrackTitle(errMsg);
				}
			}
		}
	}

	// //////////////////// //
	// ServiceConnections   //
	// //////////////////// //
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// On connect the cache service switches to the shared cache file and merges this screen's
		// own cache file into it.
		public final void onServiceConnected(ComponentName name, final IBinder binder) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio597108_cache.dat");

		}

		// On disconnect only the flag and cacheControl are cleared; audioCacheService keeps its
		// last value.
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheControl = null;
		}
	};

	private ServiceConnection playbackServiceConnection = new ServiceConnection() {
		// On connect the UI is redrawn first, then the playlists are reconciled: an empty service
		// receives this playlist, and a matching one replaces the local playlist so both sides
		// share one object. Autoplay follows: an explicit track index always plays, while
		// autoPlayPending starts track 0 only when the player is stopped or paused on another
		// playlist. Both are used at most once.
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlaylistPlaying() && (audioService.getState() == AudioService.PlayerState.Paused)) {
				startTimeBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// As in refreshList, a busy player is left alone.
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			updateModeIndicators();

		}

		// audioService and serviceBinding are left as they are, so onStop still unbinds.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * The local current index moves even without a service; the track plays only when the adapter
	 * yields an item and the service is bound. The play intent is reused for a bind when the
	 * connection has not been reported yet.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev905565.app1037057.extra.TRACK_INDEX", index);
			startService(intent);
			// Forgetting the title view makes setTrackTitle look it up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackServiceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The seek bar is looked up on every call. Without the service holding this playlist the
	 * controls show the idle state; otherwise the bar's maximum, position and times come from the
	 * service, with -1 from the service shown as "0:00".
	 */
	private void refreshPlaybackUi() {

		progressSeekBar = (SeekBar) findViewById(R.id.seekbar);

		if ((progressSeekBar != null)) {

			if (((audioService == null) || (!isPlaylistPlaying()))) {
				progressSeekBar.setEnabled(false);
				progressSeekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				progressSeekBar.setEnabled(true);
				if (audioService.hasTrack()) {

					progressSeekBar.setMax(audioService.getDuration());

					// The service's title is used only when there is no title view yet, no text,
					// or just the placeholder, so a newer broadcast title is not overwritten.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int progress = audioService.getPosition();
					if (progress != -1) {
						progressSeekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						progressSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second progress loop while playing.
						progressSeekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					progressSeekBar.setProgress(0);

				}
				// Each call installs a new listener, replacing the previous one. A drag seeks the
				// service only when it holds this playlist; the time text follows the drag either
				// way.
				progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// This happens when the user is dragging the seek bar
						if (fromTouch && audioService != null) {

							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public final void
					onStopTrackingTouch(SeekBar seekBar) {
						// Do nothing for this event
					}

					public final void
					onStartTrackingTouch(SeekBar seekBar) {
						// Do nothing for this event
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}

		}
	}

	// Toggles the current time display on and off while blinking
	private Blinker timeBlinker = new Blinker(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every second while the service plays and stops once it does not;
	 * refreshPlaybackUi starts it again. A null seek bar, as after onStop, also stops the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {

					int progress = audioService.getPosition();
					if (progress != -1) {
						progressSeekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						progressSeekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Creates the adapter on first use, with this activity as context and both listeners, and
	 * afterwards only swaps its playlist. It then scrolls to the saved list position and, if the
	 * service is bound, runs pending autoplay under the same conditions as the playback
	 * connection.
	 */
	private void refreshList() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {

			playlistView.setAdapter(
					new TrackListAdapter(this, this,
							this, playlist, R.layout.audio_list_row_audio597108));
		}
		else {
			// Reuse adapter
			TrackListAdapter adapter = (TrackListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int stateIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(stateIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// A busy player is left alone: the explicit track plays only when the service is
				// stopped, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// With nothing pending, return before the flag is touched; while the service is
				// unbound, both autoplay values stay for the playback connection to use.
				if (!autoPlayPending) {
					return;
				}
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
}
