/*
 * Shows one playlist as a track list with transport controls and keeps it in step with a bound
 * AudioService and an AudioCacheService, through intents and local broadcasts. onCreate builds the
 * list from resource arrays or asks Audio597093_PlaylistManager to load or expand it, and the
 * result returns to PlaylistManagerReceiver. onStart binds the player and registers receivers,
 * onServiceConnected reconciles the playlists and runs any pending autoplay, and onStop saves,
 * unbinds and unregisters, so these stay paired. Track info runs from a context menu choice,
 * through a lookup task started in onPrepareDialog, to showTrackInfo. Ringtones pass the
 * write-settings and storage permission steps before SetRingtoneService runs.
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

public class Audio597093 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.ItemMenuListener {
    /**
     * Ids for the activity-managed dialogs used through showDialog, removeDialog, onCreateDialog
     * and onPrepareDialog. Preparing DIALOG_GET_TRACK_INFO starts the lookup, and
     * DIALOG_TRACK_INFO shows its result from the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateItemMenu puts the row position in the item id and the action
     * in the group id, and onContextItemSelected switches on the group. The ringtone, notification
     * and alarm ids are also the permission request codes and the values held in
     * pendingRingtoneType, so onRequestPermissionsResult can tell them apart from codes it passes
     * on to the superclass.
     */
    private static final int ID_CONTEXT_MENU_GROUPID_RINGTONE = 1;
    private static final int ID_CONTEXT_MENU_GROUPID_NOTIFICATION = 2;
    private static final int ID_CONTEXT_MENU_GROUPID_ALARM = 3;
    private static final int ID_CONTEXT_MENU_GROUPID_SHARE = 4;
    private static final int ID_CONTEXT_MENU_GROUPID_TRACK_INFO = 6;
    private static final int ID_CONTEXT_MENU_GROUPID_DOWNLOAD = 11;
    private static final int ID_CONTEXT_MENU_GROUPID_DOWNLOAD_QUEUE = 12;
    private static final int ID_CONTEXT_MENU_GROUPID_DOWNLOAD_CANCEL = 13;
    private static final int ID_CONTEXT_MENU_GROUPID_NOW_PLAYING = 14;
    private static final int ID_CONTEXT_MENU_GROUPID_PLAY = 15;
    private static final int ID_CONTEXT_MENU_GROUPID_PAUSE = 16;
    private static final int ID_CONTEXT_MENU_GROUPID_STOP = 17;
    private static final int ID_CONTEXT_MENU_GROUPID_STARTOVER = 18;
    private static final int ID_CONTEXT_MENU_GROUPID_DOWNLOAD_DELETE = 19;

    /**
     * Keys in the activity's own preferences file, written together by savePlaylistState. Within
     * this class only KEY_LIST_INDEX is read back, by refreshAdapter, to restore the scroll
     * position.
     */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";

    private static boolean sDefaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the material theme is supported.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    private int backgroundColor;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. It survives
     * recreation through onSaveInstanceState and is compared with the no_track string to decide
     * whether the title line may be replaced.
     */
    private String statusText;
    /**
     * Set when playerServiceConnection connects and cleared only in onDestroy, so after onStop
     * unbinds it can still hold the old reference; the code that uses it guards against null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. While it is null, the download, queue and delete actions fall
     * back to sending intents to AudioCacheService, and cancelling a download does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a running sync ends with the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of DIALOG_TRACK_INFO, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text, applied after layout in onPrepareDialog; showTrackInfo
     * and updateTrackInfoFields reset it to 0 so new content starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Track info dialog content, written by fillTrackInfo, saved and restored with the instance
     * state, and copied into the view by onPrepareDialog, which hides any row whose value is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by the context menu choice and cleared by
     * showTrackInfo, resetTrackInfo, a failed asset open, a cancel or onDestroy. It is parcelled
     * into the saved state so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    ActionTask trackInfoTask;
    /**
     * Stream url recorded as failed; isNewTrackInfo then makes a live stream lookup for it show
     * empty stream info instead of fetching. Declared volatile, so a write made on another thread
     * is visible to the UI thread.
     */
    volatile String lastFailedUrl;
    /**
     * True when the playlist comes from the playlist manager rather than being built straight from
     * resource arrays; it decides whether onStop saves the list and whether onRestart reloads or
     * expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification, and consumed once
     * by whichever of onServiceConnected or refreshAdapter first has both a playlist and a
     * service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs, and left null
     * when refresh is not offered, in which case showRefreshProgress only records the request in
     * refreshing.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for before the menu item existed; onCreateOptionsMenu
     * shows the spinner then. Saved across recreation.
     */
    private boolean refreshing;
    /**
     * Whether the refresh action is offered; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be up. OK and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheControl cacheControl;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label, -1 until onCreate resolves it; used for the fallback share
     * text.
     */
    int appNameResId = -1;
    /**
     * Ringtone group id and row position waiting for a permission or settings result, -1 when
     * nothing is pending. The flow clears both once it ends, by a grant, a denial or a cancelled
     * dialog.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Colors for enabled and dimmed controls, replaced by applyThemeColors once the theme or
     * toolbar swatch is known.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * playerBound is true from onServiceConnected until a disconnect or onStop. playerBindPending
     * is set when onStart or playTrackAt calls bindService and is cleared only in onStop, so it
     * stays true while bound; onStart binds only when both are false.
     */
    private boolean playerBound = false;
    private boolean playerBindPending = false;
    /**
     * Feature switches read by onCreateItemMenu, onContextItemSelected and onCreateOptionsMenu;
     * nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Visibility the blinker applies to the current time text on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and the lookup
     * error paths use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; played once by
     * onServiceConnected or refreshAdapter and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binding to AudioService returns a ServiceBinder whose serviceRef gives the service instance;
     * connecting triggers the playlist reconciliation and any pending autoplay.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceRef.get() can yield null, which is why the steps below test audioService
            // again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            playerBound = true;

            // Runs first so the controls reflect the service at once; with a different or empty
            // service playlist it shows the no-track state.
            updateSeekBarAndStatus();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startStatusBlink();
            }

            // With no local playlist yet, for example while the manager is still loading, the
            // service is left as it is; PlaylistManagerReceiver reconciles once the list arrives.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service has a matching list, so the activity adopts the
                // service's instance and both share one object; it has a different non-empty list,
                // which is left alone; or it has none, so it receives this activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.matches(servicePlaylist))
                    {
                        // The playlists match, so take the one from the service
                        playlist = servicePlaylist;
                        // Reset the service's start index and clear its auto-start flag before
                        // anything plays from the adopted list.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack index wins over the plain autoplay request, and both
                // are cleared so refreshAdapter does not play again. Unlike refreshAdapter, this
                // path plays the index even while the service is busy.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // As in refreshAdapter, a busy player is left alone.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators follow the saved preferences, and are redrawn once the service is
            // known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag drops; audioService keeps its reference until onDestroy.
            playerBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it selects the active cache file and merges the
     * entries saved for this activity into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio597093_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // cacheControl is dropped with the connection.
            cacheControl = null;
        }
    };

    // Toggles the current time display while the player is paused
    private Blinker statusBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // blinkVisible holds the state to apply on this tick and then flips, so successive
                // ticks alternate visible and invisible.
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Ticks once a second while the service is playing: it copies the position into the seek bar
     * and time text, then reposts itself. Once playback stops it stops reposting, and
     * updateSeekBarAndStatus starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // -1 means no position is known; the bar is still handed -1 and the text shows
                // 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(getTimeDisplay(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text: the title with artist, album and year in parentheses, followed by the
     * url for remote items; with no title it uses the url alone. For title T, artist A and year Y
     * the text placed into listening_to is "T (A, Y)". The result always goes through the
     * listening_to string, even when nothing was found.
     */
    private String getListeningToText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String titleText = title;
                String sub = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The opening parenthesis is written once; the first field present is written
                // bare, and each later one gets a leading ", ".
                if (hasArtist || hasAlbum || hasYear)
                {
                    sub = " (";
                    if (hasArtist)
                    {
                        sub = sub + artist;
                        if (hasAlbum)
                        {
                            sub = sub + ", " + album;
                        }
                        if (hasYear)
                        {
                            sub = sub + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        sub = sub + album;
                        if (hasYear)
                        {
                            sub = sub + ", " + year;
                        }
                    }
                    else // hasYear
                    {
                        sub = sub + year;
                    }

                    sub = sub + ")";
                    titleText = titleText + sub;
                }
                // Remote items get a space and their url appended, so the shared text points at
                // the stream.
                if (item.isRemote())
                {
                    if (titleText.length()>0)
                    {
                        titleText = titleText + " ";
                    }
                    titleText = titleText + item.uri;
                }
                nowPlaying = titleText;
            }
            else
            {
                if (item.uri != null && item.uri.length()>0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * First step after the write-settings check: records the request, then acts at once if storage
     * write permission is held, or asks for it with permType as the request code. The answer comes
     * to onRequestPermissionsResult, which reads pendingItemIndex, so the pending fields must stay
     * set across that gap.
     */
    private void requestRingtonePermission(int permType, int index)
    {
        pendingRingtoneType = permType;
        pendingItemIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // We do not have the required permission
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Both dialog buttons share this listener: OK asks for the permission with the
                // pending type as request code, and any other button drops the pending request.
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio597093.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permType);
            }
            // Returns with the pending fields still set; the result callback or the dialog
            // listeners clear them.
            return;
        }

        // Permission already set
        switch (permType)
        {
            // Permission is already held: dispatch by group id to the matching sound type; an
            // unknown type does nothing but is still cleared below.
            case ID_CONTEXT_MENU_GROUPID_RINGTONE:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case ID_CONTEXT_MENU_GROUPID_NOTIFICATION:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ID_CONTEXT_MENU_GROUPID_ALARM:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is not older than
     * maxAgeMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver. Callers pass 86400000, which is 24 hours, or 0.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.LOAD", null,
                this,
                Audio597093_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", "Audio597093_playlist.json");
        intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields from the item and, for a live stream, its stream statistics. A
     * null streamInfo, or the object returned by StreamInfo.empty() (compared by reference), gives
     * just the item title and no statistics. Artist, album and year are always blanked here, so
     * onPrepareDialog hides their rows.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String shoutcast;
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String cr = System.getProperty("line.separator");
            // A known song title goes below the item title after a blank line: item title,
            // separator, separator, song title.
            if (streamInfo.getSongTitle().length() > 0)
            {
                trackInfoTitle = audioItem.title + cr + cr + streamInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }

            int statusRes = R.string.metadata_status_offline;
            // Any non-zero online value selects the online status string.
            if (streamInfo.online != 0)
            {
                statusRes = R.string.metadata_status_online;
            }

            // Five lines: status, current and unique listeners, peak listeners, maximum listeners
            // and bitrate, each formatted by its own string resource.
            shoutcast = getString(statusRes) + cr +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + cr +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + cr +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + cr +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Callback end of the lookup chain. The task and pending item are cleared first so a later
     * save does not record a finished lookup; the dialog switch is posted to the handler so it
     * runs on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog goes first. showingTrackInfo must be true before
                    // showDialog(DIALOG_TRACK_INFO), because onPrepareDialog only copies the
                    // freshly filled fields into the view when it is set.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /** Ends the pending lookup as showTrackInfo does. */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /**
     * New fields are shown from the top; onPrepareDialog puts them into the dialog's views when
     * showDialog(DIALOG_TRACK_INFO) runs.
     */
    void updateTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    /** Takes the progress dialog down. */
    void hideLoadingIndicator()
    {
        removeDialog(DIALOG_GET_TRACK_INFO);
    }

    /**
     * Paints the shuffle button: SEQUENTIAL restores the shuffle icon in the dimmed color, SHUFFLE
     * keeps the current icon in the active color, and any other mode gets the dimmed icon and
     * returns early because it has set its own filter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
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
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and the
     * saved preferences. When the service holds the same list (isIdentical) it is not shuffled a
     * second time; a different service list is shuffled on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;

        // Set the mode on the local playlist and the one in the audio service
        // The service playlist may be the same as the local one
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null
                        || !servicePlaylist.isIdentical(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Saved under PLAYLIST_MODE in the player preferences, where getSavedShuffleMode reads it;
        // commit writes synchronously, so the next read sees the new mode.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent; the indicator button passes a message.
        if (toastText != null && toastText.length()>0)
        {
            showToast(toastText);
        }
    }

    /**
     * Paints the repeat button: ONE_TRACK swaps in the repeat-one icon, ALL_TRACKS and OFF use the
     * plain icon, and OFF gets the dimmed color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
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
     * Applies a repeat mode to the service, the local playlist, the indicator and the REPEAT_MODE
     * preference that getSavedRepeatMode reads; like setShuffleMode it toasts only when given
     * text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length()>0)
        {
            showToast(toastText);
        }
    }

    /**
     * Both buttons report to the same click listener, which switches on the button; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause when show is true and play otherwise. show is forced false unless the service is
     * on this playlist, so playback of another list never shows a pause button here.
     */
    private void updatePlayPauseButtons(boolean show)
    {
        show = show && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the cache service is bound and the file it maps the path to exists on disk.
     * CacheSyncTask calls it from its background thread, and it touches no views.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Returns false for null, or for the url last recorded in lastFailedUrl. Such an item gets the
     * empty info instead of a new fetch.
     */
    private boolean isNewTrackInfo(String uri)
    {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    private static String getTimeDisplay(int position)
    {
        return TimeFormatter.format(position);
    }

    /**
     * Used when the app cannot write system settings: explains why, then opens the system screen
     * for this package with request code 50. onActivityResult checks code 50 and moves on to
     * requestRingtonePermission if the grant was made; back or cancel drops the pending request.
     */
    private void requestSettingsPermission(int permType, int index)
    {
        pendingRingtoneType = permType;
        pendingItemIndex = index;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev905565.app1037057"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    // Brings the current track index and player state of a newly loaded playlist in line with the service
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.validate();
                // When the service holds a different instance, the new list is handed over only if
                // it matches; otherwise the service keeps its own list and this method returns
                // without changing it.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only if the item there is the item being
                    // played; otherwise the played item is looked up in the new list, first as an
                    // item and then by its uri, with -1 for no match.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index out of range, -1 included, leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service already holds this very
                // instance.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list becomes the service's playlist with the start index reset; this also
            // happens when the service had no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the control colors. -1 means no color was given: the toolbar theme's foreground is
     * used, and activeColor keeps its old value when that attribute is missing. The dimmed color
     * is derived from the active one. Transport controls, title and times take the active color;
     * the shuffle and repeat indicators take the dimmed one until updateModeIndicators repaints
     * them.
     */
    private void applyThemeColors(int activeColor)
    {
        if (activeColor == -1)
        {
            int toolbarAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0)
            {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, toolbarAttr));
                this.activeColor = activeColor;
            }
        }
        else
        {
            this.activeColor = activeColor;
        }
        // inactiveColor starts equal to activeColor so it has a value even without a toolbar
        // theme.
        this.inactiveColor = this.activeColor;

        int toolbarAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarAttr != 0)
        {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.resolveTheme(this, toolbarAttr), this.activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
        {
            trackTitleText.setTextColor(this.activeColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(this.activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for TYPE_RINGTONE only, that the device has phone
     * support; any failure shows a long toast and stops. The item, the playlist folder and the
     * sound type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int soundType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isPhoneSupported() && soundType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Setting is a long running operation, so it is done by a service
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev905565.app1037057.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev905565.app1037057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev905565.app1037057.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays a row: the local list's current index moves first, the item comes from the adapter,
     * and only when both item and service exist is the list handed to the service and a play
     * intent with TRACK_INDEX sent. Needs trackList, which onCreate sets.
     */
    private void playTrackAt(int currentTrack)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(currentTrack);
        }
        TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(currentTrack) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.TRACK_INDEX", currentTrack);
            startService(intent);

            // Force a new lookup of the title view
            trackTitleView = null;

            // When not yet bound, the same play intent is used to bind; onServiceConnected
            // refreshes the controls, so the direct update is skipped.
            if (!playerBound)
            {
                playerBindPending = true;
                bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarAndStatus();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * Display name for a sound type. Any type other than the three RingtoneManager constants
     * throws IllegalArgumentException; the callers in this class pass only those three.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: "+type);
    }

    private void setTrackTitleText(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A fresh
     * playlist carrying the key, saved shuffle and repeat modes and this class name goes through
     * the manager's static setter before the intent is sent, and SAVE_AFTER_EXPANDING asks for the
     * result to be saved. The PLAYLIST_EXPANDED broadcast hides the progress shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio597093_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio597093/playlist_1037057_905565_597093";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio597093_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILES_RES_ID", R.array.Audio597093_track_files);
        intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio597093_track_titles);
        intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio597093_track_descriptions);
        intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio597093_track_types);
        intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", "Audio597093_playlist.json");
        intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll position. A pending autoplay starts only if the service is stopped, or paused on
     * a different list. This way a paused session of this same list is not restarted.
     */
    private void refreshAdapter()
    {
        // Nothing to do before onCreate has found the list view.
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null)
        {
            trackList.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio597093));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter)trackList.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Scrolls back to the first fully visible row recorded by savePlaylistState, 0 by
            // default.
            int offset = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(offset);
            }
        }

        // Without a bound service the pending autoplay is left for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The explicit index is consumed whether or not it played.
                autoPlayTrackIndex = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the activity's own
     * getPreferences file that holds the list state.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.mivorio.dev905565.app1037057.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, OFF when the key is missing. valueOf never returns null and throws for a
     * name that is not a constant, so the fallbacks to the playlist, the service and OFF apply
     * only when no preferences object comes back.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null)
        {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Records the first completely visible row, 0 when no row is completely visible, and with a
     * playlist also its player state and current index. Runs in onPause and before a refresh so
     * refreshAdapter can restore the scroll position.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(KEY_LIST_INDEX, firstVisible);
                    if (playlist != null)
                    {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this one by Playlist.matches, which need not mean
     * the same object; most control paths check this before talking to the service.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From API 23 writing system settings needs a separate user grant; earlier versions allow it
     * without one.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as supported; only an explicit PHONE_TYPE_NONE rules out
     * ringtones.
     */
    private boolean isPhoneSupported()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view becomes a progress spinner and refreshing
     * stays false; without it, refreshing records the request for onCreateOptionsMenu to show
     * later.
     */
    private void showRefreshProgress()
    {
        boolean startProgress;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        }
        else
        {
            startProgress = true;
        }
        refreshing = startProgress;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Restores the plain refresh item and drops any deferred request.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshing = false;
    }

    /**
     * Re-reads the seek bar and refreshes every player control from the service. On this playlist
     * it enables the bar, sets max to the duration, fills in a missing title, sets position and
     * total time, starts the per-second updater while playing and attaches the seek listener.
     * Otherwise everything returns to 0:00 and no_track, the blink stops and the rows are redrawn
     * to clear their status. Needs trackList.
     */
    private void updateSeekBarAndStatus()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service title is taken only when no title view is cached yet or the text
                    // is empty or no_track, so a now-playing text set by broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String currentText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTimeText(currentText);

                    int totalDuration = audioService.getDuration();
                    // A duration of -1, unknown, shows as 0:00.
                    setTotalTimeText(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // Update the seek bar every second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Replaced on each call. Only user drags act: they seek while the service plays
                // this list, and the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(getTimeDisplay(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));

            stopStatusBlink();

            // Clear any status on the entries in the list
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot, then asks it to write the JSON
     * file; the slot must be filled before the intent runs. The answer is a PLAYLIST_SAVED
     * broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.action.SAVE", null,
                this,
                Audio597093_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.FILENAME", "Audio597093_playlist.json");
        Audio597093_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startStatusBlink()
    {
        if (statusBlinker != null)
        {
            statusBlinker.start();
        }
    }

    /**
     * Stops only when the time view is known, and makes it visible again so a stop during an
     * invisible tick does not leave the time hidden.
     */
    private void stopStatusBlink()
    {
        if (statusBlinker != null && currentTimeView != null)
        {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Negative positions, meaning no row, are ignored; any other position plays that row.
     */
    @Override
    public final void onItemClick(int newCurrentTrack)
    {
        if (newCurrentTrack < 0)
        {
            return;
        }

        playTrackAt(newCurrentTrack);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for row pos, with the position as item id and the action as group
     * id. Nothing is added for an invalid position; the track info entry needs a non-null item,
     * and the ringtone entry also needs phone support.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int pos)
    {
        if (playlist != null && playlist.isValidIndex(pos))
        {
            AudioItem item = playlist.getItem(pos);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(ID_CONTEXT_MENU_GROUPID_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneSupported())
            {
                menu.add(ID_CONTEXT_MENU_GROUPID_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(ID_CONTEXT_MENU_GROUPID_NOTIFICATION, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(ID_CONTEXT_MENU_GROUPID_ALARM, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(ID_CONTEXT_MENU_GROUPID_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio597093_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Up navigation to the parent is offered only when the material theme is supported.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeChecker.isThemeSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestSettingsPermission. If the grant was given and a request is pending, the flow moves
     * on to the storage permission; otherwise the pending request is dropped. The superclass still
     * sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                {
                    requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else
            {
                // Not allowed
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play hands the playlist to the service and starts its
     * current index, 0 without a playlist; prev and next go to the service when it plays this
     * list, otherwise they move only the local cursor and redraw the rows. Shuffle toggles and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, both starting from the saved mode.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev905565.app1037057.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                        this,
                        audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null,
                        this,
                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                // With the service not on this list, only the highlighted track moves and nothing
                // plays.
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null,
                        this,
                        audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The saved preference, not the playlist field, decides the current state.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles choices from onCreateItemMenu: the item id is the row and the group id the action.
     * Id -1 and unknown groups go to the superclass; every known group returns true, even when a
     * guard made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();
        if (pos == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent = null;

        switch (groupId)
        {
            // pendingInfoItem must be set before showDialog, because onPrepareDialog reads it to
            // choose and start the lookup task.
            case ID_CONTEXT_MENU_GROUPID_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            // Ringtone, notification and alarm share one flow: the write-settings grant first,
            // then the storage permission, then setRingtoneFromItem.
            case ID_CONTEXT_MENU_GROUPID_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(ID_CONTEXT_MENU_GROUPID_RINGTONE, pos);
                    }
                    else
                    {
                        requestSettingsPermission(ID_CONTEXT_MENU_GROUPID_RINGTONE, pos);
                    }
                }
                break;

            case ID_CONTEXT_MENU_GROUPID_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(ID_CONTEXT_MENU_GROUPID_NOTIFICATION, pos);
                    }
                    else
                    {
                        requestSettingsPermission(ID_CONTEXT_MENU_GROUPID_NOTIFICATION, pos);
                    }
                }
                break;

            case ID_CONTEXT_MENU_GROUPID_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(ID_CONTEXT_MENU_GROUPID_ALARM, pos);
                    }
                    else
                    {
                        requestSettingsPermission(ID_CONTEXT_MENU_GROUPID_ALARM, pos);
                    }
                }
                break;

            // Shares the listening text as plain text; an empty text is replaced by one built from
            // the app label.
            case ID_CONTEXT_MENU_GROUPID_SHARE:
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            String listeningText = getListeningToText(audioItem);
                            if (listeningText.length() == 0)
                            {
                                listeningText = getString(R.string.listening_to, AppName.getLabel(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play later: a play intent for this row is wrapped in a PendingIntent
            // for the cache service to fire once the file is ready. It carries the playlist id,
            // the manager prefix, the title and a second PendingIntent that loads the playlist
            // file. Each PendingIntent gets a fresh IdGenerator request code because, with flags
            // 0, an equal existing PendingIntent would be returned with its old extras.
            case ID_CONTEXT_MENU_GROUPID_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String audioTitle = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev905565.app1037057.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev905565.app1037057.extra.TRACK_INDEX", pos);
                        autoPlayIntent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            autoPlayIntent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYLIST_MANAGER_PREFIX", Audio597093_PlaylistManager.getPackagePrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.mivorio.dev905565.app1037057.extra.TITLE", audioTitle);
                        }

                        Intent reloadPlaylistIntent = Audio597093_PlaylistManager.createLoadIntent(this, "Audio597093_playlist.json");
                        autoPlayIntent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), reloadPlaylistIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent.
                        if (autoPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev905565.app1037057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev905565.app1037057.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev905565.app1037057.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues without playing: the bound service queues the uri, else a DOWNLOAD intent
            // with AUTOPLAY false is sent.
            case ID_CONTEXT_MENU_GROUPID_DOWNLOAD_QUEUE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev905565.app1037057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev905565.app1037057.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case ID_CONTEXT_MENU_GROUPID_DOWNLOAD_CANCEL:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case ID_CONTEXT_MENU_GROUPID_NOW_PLAYING:
            case ID_CONTEXT_MENU_GROUPID_PLAY:
                playTrackAt(pos);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this list and pos is its current
            // track.
            case ID_CONTEXT_MENU_GROUPID_PAUSE:
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case ID_CONTEXT_MENU_GROUPID_STOP:
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Start over: for the current track of this list it seeks to 0 and resets the stored
            // progress; for any other row it resets the stored progress only, when the cache
            // service is bound. The rows are redrawn when something changed.
            case ID_CONTEXT_MENU_GROUPID_STARTOVER:
                if (audioService != null && playlist != null)
                {
                    boolean updateRow = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
                        }
                        updateRow = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemUri(pos), 0);
                        updateRow = true;
                    }

                    if (updateRow)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service or, without it, a DELETE intent.
            case ID_CONTEXT_MENU_GROUPID_DOWNLOAD_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev905565.app1037057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev905565.app1037057.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen, restores saved state and starts getting the playlist. Order matters: the
     * views and trackList must exist before refreshAdapter, and the saved flags must be read
     * before deciding whether to load, build or wait for a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio597093_activity_title);

        // The controls come from a ViewStub; with NO_ID as inflated id the inflated layout keeps
        // the id set in its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are wired to this activity's onClick; missing views are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // From here on trackList is used by several methods without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppName.getLabelResId(this);
        }

        boolean trackInfoPending;
        // Restores the track info state and flags written by onSaveInstanceState; a parcelled
        // pendingInfoItem means a lookup was under way and also counts as pending track info.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key LastBad7Html holds lastFailedUrl.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get played track if launch is from autoplay listener, not if we're restoring after orientation change
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay is wanted only on a fresh start that did not come from a notification;
        // recreation and notification launches leave the player as it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is not busy, an expandable playlist is loaded from its saved file,
        // otherwise the playlist is built here from the resource arrays and shown at once. The max
        // age is 24 hours, or 0 while a track info dialog is being restored.
        if (!Audio597093_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio597093_track_types, R.array.Audio597093_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // If loading fails the activity gets a broadcast and expands the playlist instead
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio597093/playlist_1037057_905565_597093";
                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this,
                        R.array.Audio597093_track_files,
                        R.array.Audio597093_track_titles,
                        R.array.Audio597093_track_descriptions,
                        R.array.Audio597093_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getSavedShuffleMode();
                tracksBuilder.repeatMode = getSavedRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, so its result will arrive by broadcast; only the flags
            // are recovered on a fresh start, and an expansion in progress shows the refresh
            // spinner again.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio597093_track_types, R.array.Audio597093_track_files);
            }

            if (Audio597093_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colors from the toolbar theme; onToolbarSwatchReady
        // can repaint them later.
        applyThemeColors(-1);
    }

    /**
     * Creates each managed dialog once; the activity keeps it until removeDialog. The info
     * dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState, and both
     * OK and cancel clear showingTrackInfo so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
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
            }
            case DIALOG_GET_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, forgets the pending
                // item and removes the dialog; with no task it does nothing.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action to the bar with its icon, or removes it. The refresh item is kept only
     * when the playlist can be refreshed, and a refresh requested before the menu existed shows
     * its spinner now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshing) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions; unhandled items go to the superclass. The shuffle items apply their
     * mode but do not mark the selection handled, so the superclass result is returned for them
     * too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean selectionHandled = false;
        String toastText = null;

        switch (item.getItemId())
        {
            // Only tells the user there is no current track.
            case R.id.goto_current_track:
            {
                selectionHandled = true;
                toastText = getString(R.string.no_current_track);
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first, so refreshAdapter can return to it when the
                // expanded list arrives.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                selectionHandled = true;
                break;
            }
            // Repeat changes from the menu need a playlist and show no toast.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectionHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectionHandled = true;
                }
                break;
            }
            // Share text comes from the service when it has a track: its title unless that is the
            // no_track text, plus the url of a remote item. Otherwise it comes from the playlist's
            // current item, and last from the app label.
            case R.id.share: {

                String listeningText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if (trackTitle != null && trackTitle.length() > 0 && (!trackTitle.equals(getString(R.string.no_track)))) {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }
                        listeningText = listeningText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningToText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppName.getLabel(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);

                selectionHandled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass()));
                }
                selectionHandled = true;
                break;
            }
            default:
                break;
        }

        if (toastText != null)
        {
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }

        if (!selectionHandled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the list position and state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills dialogs just before they appear: for the info dialog it copies the fields into the
     * view, for the progress dialog it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Each row (artist, album, year, stream statistics, description) is shown with its
                // heading and divider when its value is non-empty and hidden otherwise; an empty
                // title shows track_has_no_title instead.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text.setText(trackInfoTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // text has been laid out; with no description the offset is not
                            // applied.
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // The track info fetch starts when the progress dialog is prepared. Live streams
                // query stream info, unless the url is the one in lastFailedUrl. Assets are read
                // from the playlist folder, and anything else is fetched over HTTP.
                AudioItem pendingItem = pendingInfoItem;
                if (pendingItem != null)
                {
                    if (pendingItem.type.isLiveStream())
                    {
                        if (isNewTrackInfo(pendingItem.uri))
                        {
                            pendingInfoItem = pendingItem;
                            // Live stream lookups report through Audio597093_TrackLookupAdapter,
                            // the others through Audio597093_TrackInfoHandler; both get this
                            // activity and the item.
                            StreamInfoTask.Listener callback = new Audio597093_TrackLookupAdapter(this, pendingItem);

                            StreamInfoTask infoTask = new StreamInfoTask(callback);

                            trackInfoTask = infoTask;
                            infoTask.execute(pendingItem.uri);
                        }
                        else
                        {
                            showTrackInfo(pendingItem, StreamInfo.empty());
                        }
                        // Returns without reaching the shared break; super.onPrepareDialog has
                        // already run at the top.
                        return;
                    }

                    pendingInfoItem = pendingItem;
                    TrackInfoCallback callback = new Audio597093_TrackInfoHandler(this, pendingItem);

                    if (pendingItem.isAsset())
                    {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);

                        trackInfoTask = infoTask;
                        try
                        {
                            String path = pendingItem.uri;
                            // Before a recreated screen has its playlist back, the path stays as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty folder is prefixed: folder f and uri x.mp3 give f/x.mp3.
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder+"/"+path;
                            }
                            infoTask.execute(getAssets().openFd(path));
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup state is cleared and
                            // Audio597093_TrackDisplayTask is posted with the item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio597093_TrackDisplayTask(this, pendingItem));
                            }
                        }
                        return;
                    }

                    // An item that is neither a live stream nor an asset is fetched from its uri
                    // by RemoteInfoTask.
                    RemoteInfoTask infoTask = new RemoteInfoTask(callback);

                    trackInfoTask = infoTask;
                    infoTask.execute(pendingItem.uri);
                }
                else {
                    // Showing the progress dialog with no pending item posts
                    // Audio597093_TrackErrorTask.
                    if (handler != null) {
                        handler.post(new Audio597093_TrackErrorTask(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes, so the menu agrees
     * with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem selectedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem subItem = menu.findItem(R.id.repeat_mode);
        if (subItem != null)
        {
            SubMenu subMenu = subItem.getSubMenu();
            if (subMenu != null)
            {
                int selectedId = R.id.repeat_mode_off;
                switch (getSavedRepeatMode())
                {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the ringtone group ids passed by requestRingtonePermission; a grant
     * runs setRingtoneFromItem with the stored row. The pending fields are cleared afterwards in
     * every case, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case ID_CONTEXT_MENU_GROUPID_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case ID_CONTEXT_MENU_GROUPID_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ID_CONTEXT_MENU_GROUPID_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the screen comes back with a managed playlist, ads are refreshed, an EXPANDED status
     * triggers a new expansion, and a SAVED status reloads the saved file if it is under 24 hours
     * old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio597093_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read from the live view only while
     * the info dialog is showing; otherwise it is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless a bind is already made or under way, registers
     * the three local receivers, and refreshes the controls; onServiceConnected refreshes them
     * again once the binding completes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !playerBindPending)
        {
            playerBindPending = true;
            Intent intent = new Intent("com.mivorio.dev905565.app1037057.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls it, keeping registration balanced.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev905565.app1037057.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev905565.app1037057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev905565.app1037057.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev905565.app1037057.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev905565.app1037057.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev905565.app1037057.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev905565.app1037057.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBarAndStatus();
    }

    /**
     * Undoes onStart: saves a managed playlist unless a save is already running, cancels the cache
     * sync, unbinds the player, unregisters the receivers, forgets cached views so they are looked
     * up again, and hides refresh progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio597093_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still waiting for its connection, or one whose service disconnected, is released too.
        if (playerBound || playerBindPending)
        {
            unbindService(playerServiceConnection);
            playerBound = false;
            playerBindPending = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * swatchColor -1 means no swatch and leaves the controls' background unchanged; themeColor
     * goes to applyThemeColors, where -1 means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            backgroundColor = swatchColor;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev905565.app1037057.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev905565.app1037057.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's copy, reapply the saved modes, sync it with the service and redraw; NOT_LOADED
     * falls back to expanding from resources; ERROR reads a status extra.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean startOnLoad = true;
            if ("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The new list is handed to the service only if a service exists and has no
                // playlist or one matching the current list, compared before the list is replaced;
                // a service busy with another list keeps it. This also means audioService is
                // non-null wherever startOnLoad is true.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                {
                    startOnLoad = false;
                }
                // Refresh the info in the playlist from the saved version
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedList = Audio597093_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The synced list is written back to the file right away.
                    savePlaylist();

                    if (startOnLoad)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBarAndStatus();

                    // Resumes the blink if the service has this list paused.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startStatusBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)))
                {
                    startOnLoad = false;
                }

                // Refresh the info in the playlist from the saved version
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist refreshedList = Audio597093_PlaylistManager.getCurrentPlaylist();
                if (refreshedList != null)
                {
                    playlist = refreshedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (startOnLoad)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spinner started by expandPlaylist, even when no list came back.
                hideRefreshProgress();
                return;
            }
            // Only ERROR reaches the status switch; PLAYLIST_SAVED and any other action end here
            // with no effect. ERROR_EXPANDING hides the refresh progress, and the other statuses
            // change nothing.
            if (!"com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev905565.app1037057.Audio597093.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev905565.app1037057.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Player broadcasts, ignored while the service is not on this playlist. STATE_CHANGED updates
     * buttons, blink and title and redraws the rows; POSITION_CHANGED moves the seek bar;
     * NOW_PLAYING_TEXT_CHANGED replaces the title line; ERROR shows the error message there.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev905565.app1037057.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.STATE");
                intent.getIntExtra("com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateName))
                {
                    // Preparing: title from the service, pause button shown, blink stopped and
                    // progress back to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped: progress reset, play button shown, blink stopped, and any title
                    // other than no_track blanked.
                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    // Playing: full refresh, which also restarts the per-second progress updates.
                    case Playing:
                    {
                        updateSeekBarAndStatus();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    }
                    // Paused: play button shown and the current time starts blinking.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Update the indicator for the current playing song
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev905565.app1037057.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("com.mivorio.dev905565.app1037057.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(getTimeDisplay(seekPos));
                }
                return;
            }
            if ("com.mivorio.dev905565.app1037057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track; a non-empty one is blanked while the
                // service is stopped and the title line shows something other than no_track.
                if (titleText != null && titleText.length()!=0)
                {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && (!statusText.equals(getString(R.string.no_track))))
                    {
                        titleText = "";
                    }
                }
                else
                {
                    titleText = getString(R.string.no_track);
                }
                setTrackTitleText(titleText);
                return;
            }
            // Only ERROR has an effect here; TRACK_CHANGED and other actions are ignored.
            if (!"com.mivorio.dev905565.app1037057.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev905565.app1037057.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Activity whose playlist and services are read; doInBackground dereferences it at once,
         * so it has to be set before execute.
         */
        Audio597093 activity;

        /**
         * Runs off the main thread and walks every playlist item, comparing cache entries with the
         * files on disk, the network and the player. It returns true when it changed an entry, so
         * onPostExecute can redraw; cancelling stops the loop before the next item.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both network checks are taken once for the whole pass.
                boolean onWifi = NetworkUtils.isWifi();
                boolean downloadsAllowed = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // currentItem is the played item only when the service is on this list;
                    // otherwise AudioItem.empty() is compared instead.
                    boolean playingList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean current = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // Kept items lose their flag unless on Wi-Fi and the file exists.
                                // Downloaded items gain the flag in that case, and are reset to
                                // NONE otherwise.
                                if (cacheItem.flagged)
                                {
                                    if (!(onWifi && activity.isCachedFileAvailable(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items are queued again with the cache service when
                                // downloads are allowed, without counting as a change; an item
                                // marked PLAYING or STREAMING that is not the one being played is
                                // set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingList || !current))
                                {
                                    // Item is marked as playing but is not the currently playing item
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The played item's status follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused; other player states leave it.
                            if (playingList && current)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the flag rules run: a flagged item keeps its flag only
                    // on Wi-Fi with the file present, a DOWNLOADED one gains the flag then and
                    // drops to NONE otherwise; the continue statements skip items needing no
                    // change so they do not count.
                    int count = activity.playlist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.flagged)
                                {
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (onWifi && activity.isCachedFileAvailable(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Back on the main thread: redraws the rows when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean mediaFilesChanged = (Boolean)result;
            if (!isCancelled() && mediaFilesChanged && activity.trackList != null)
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
