/*
 * Plays the tracks of one playlist with a MediaPlayer, creating a new player for each track, and
 * reports every change as a local broadcast. A PLAY intent resumes the paused track, starts a
 * track of the playlist already held, or, for another playlist's id, fires that playlist's load
 * PendingIntent and waits. The playlist managers answer through the static onPlaylistLoaded and
 * onPlaylistExpanded methods from their own threads; these reach the running service through the
 * static instance and post to the main looper, so the waiting fields are changed there. A track
 * goes to Preparing through prepareAsync and to Playing in onPrepared, and at its end onCompletion
 * asks the playlist to advance or else stops the service. Each state change is mirrored into the
 * playlist and keeps a foreground notification posted, which is removed on Stopped.
 */
package com.mivorio.dev905565.app1037057;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of one playlist, goes on at a track's end by the playlist's
 * shuffle and repeat modes, and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The screens receive these values as their name() strings in EXTRA_STATE.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.mivorio.dev905565.app1037057.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev905565.app1037057.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev905565.app1037057.audio.action.STOP";
    static final String ACTION_NEXT = "com.mivorio.dev905565.app1037057.audio.action.NEXT";
    static final String ACTION_PREV = "com.mivorio.dev905565.app1037057.audio.action.PREV";
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev905565.app1037057.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev905565.app1037057.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev905565.app1037057.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev905565.app1037057.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev905565.app1037057.broadcast.ERROR";
    /**
     * A PLAY intent without this extra plays track 0.
     */
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev905565.app1037057.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev905565.app1037057.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev905565.app1037057.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.mivorio.dev905565.app1037057.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev905565.app1037057.extra.PLAYER_TYPE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev905565.app1037057.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev905565.app1037057.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev905565.app1037057.extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "audio_player";
    /**
     * Every startForeground call uses this one id, so it replaces the notification already shown
     * instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist managers that call in from their worker threads
    private static volatile AudioService instance;

    /** The track to play once the playlist asked for by a PLAY intent has been loaded. */
    public int startIndex;
    /**
     * Set by a PLAY for another playlist and cleared when that playlist arrives. If
     * setAutoStart(false) runs before then, the playlist is still taken but nothing plays.
     */
    private boolean autoStart;
    /**
     * The id of the playlist a PLAY still waits for, or null once it has arrived or is no longer
     * awaited.
     */
    private String pendingPlaylistId;

    /**
     * Receives the posts from the managers' worker threads; onDestroy drops any still queued.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    // The track being played; it stays when the screens hand over a new instance of the playlist
    private AudioItem currentItem;

    /** A playlist manager has loaded a playlist: the one a PLAY intent waits for is taken and played. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once, so the check and the posted runnable both use the same
        // service.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A load that is no longer awaited is dropped. For example, after a PLAY for
                    // "a" and then a PLAY for "b", pendingPlaylistId is "b", so the arrival of "a"
                    // changes nothing.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        if (service.autoStart) {
                            service.autoStart = false;
                            service.play(service.startIndex);
                        }
                    }
                }
            });
        }
    }

    /**
     * A playlist manager has expanded the given playlist. The expanded list reaches the service
     * through the screens, so a load still awaited for that playlist is no longer waited for.
     */
    public static void onPlaylistExpanded(final Playlist old) {
        final AudioService service = instance;
        if (service != null && old != null) {
            service.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the wait is cleared; the current playlist and autoStart stay as they
                    // are.
                    if (old.id != null && old.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action, and the service only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause is ignored unless the player is Playing. In Stopped the player may be null,
            // and in Preparing it has not started yet.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, the current track keeps playing unchanged.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops queued playlist callbacks so they cannot run on a destroyed service.
        mainHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        // A newer service may already have set instance; it is only cleared if it still points
        // here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY that names the held playlist's id, or no id at all, uses the playlist already
        // held. With no id and no playlist it does nothing.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Another playlist: its manager loads it, and the track plays when it arrives
            startIndex = index;
            autoStart = true;
            pendingPlaylistId = playlistId;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // Asks the playlist's manager to load it; the track starts when
                    // onPlaylistLoaded delivers a playlist with the matching id.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
        } else if (playlist != null) {
            // Paused on track 2, a PLAY for index 2 resumes where it stopped, while a PLAY for
            // index 3 starts track 3 from the beginning.
            if (state == PlayerState.Paused && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                // An invalid index falls back to the first track; index 7 in a 5-track list plays
                // track 0.
                play(playlist.isValidIndex(index) ? index : 0);
            }
        }
    }

    private void play(int index) {
        AudioItem item = playlist.getItem(index);
        // An index with no item leaves the current player and state untouched.
        if (item == null) {
            return;
        }
        // Frees the previous track's player so only one MediaPlayer exists at a time.
        releasePlayer();
        // The index and item are set before TRACK_CHANGED, so receivers that query the service see
        // the new track.
        playlist.setCurrentIndex(index);
        setCurrentItem(item);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        // Keeps the CPU awake while the track plays with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // An asset track lies in the playlist's folder; other tracks are local files or URLs
            if (item.isAsset() && !item.uri.startsWith("/")) {
                // With folder "rock" and uri "a.mp3" this opens asset "rock/a.mp3"; with an empty
                // folder it opens "a.mp3". A uri starting with "/" is a file path and goes to the
                // Uri branch instead.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            setState(PlayerState.Preparing);
            // Returns at once; onPrepared starts playback, and onError handles a failed
            // preparation.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setCurrentItem(null);
        setState(PlayerState.Stopped);
        stopSelf();
    }

    // The track is stopped first, so the error message is the last text the screens are given
    private void fail() {
        // The title is read before stop clears currentItem; read after it, the message would carry
        // "" instead.
        String message = getString(R.string.error_playing, getTrackTitle());
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setCurrentItem(AudioItem item) {
        currentItem = item;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcast(intent);
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so that a screen holding the playlist object sees the player's state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The player type sent is always STREAM.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
        // Stopped removes the notification. Every other state reposts it, and since state is
        // already set, the icon shows the new state.
        if (newState == PlayerState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    // Opens the playlist's screen, which then knows not to start playing by itself
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setContentText(playlist != null ? playlist.title : null)
                .setSmallIcon(state == PlayerState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClass != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // target for the current playlist.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_END lets the playlist apply its shuffle and repeat modes; when it reports no next
        // track, the service stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards, which would advance to the next track.
        return true;
    }

    /**
     * These getters give the screens the action strings for building intents to this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /** Idle: nothing is playing, paused or being prepared. */
    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A live stream is playing. */
    public boolean isStreaming() {
        // isPlaying is checked first, so currentItem is only read while a track is playing.
        return isPlaying() && currentItem.type.isLiveStream();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the track's title, or "" when there is no track. */
    public String getTrackTitle() {
        return currentItem == null || currentItem.title == null ? "" : currentItem.title;
    }

    /** The position in the track in ms, or -1 when nothing is playing or paused. */
    public int getPosition() {
        // The player is only queried in Playing or Paused; in the other states it may be
        // unprepared or null.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, or -1 when nothing is playing or paused. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not a position read back from the
            // player.
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Swaps the playlist without stopping playback; currentItem keeps the track being played.
        this.playlist = playlist;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, this reports OFF; getShuffleMode reports SEQUENTIAL in the same
        // case.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }
}
