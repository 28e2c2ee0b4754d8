/*
 * Drives AudioService under Robolectric by handing it start intents directly and idling the main
 * looper, then checks the local broadcasts it sends and its state getters. setUp makes every
 * ShadowMediaPlayer report a one-second track that is prepared at once, keeps the shadow of the
 * newest player so a test can raise errors on it, and records each broadcast as its action's last
 * word followed by the non-empty values of four known extras. Each test starts from a created
 * service that holds a two-track playlist. Tests read the recorded events in slices, so one
 * assertion sees only what a single step produced.
 */
package com.mivorio.dev905565.app1037057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Playlist id used both for the built playlist and for checking which playlist the service has
     * loaded.
     */
    private static final String KEY = "Audio597123/playlist_1037057_905565_597123";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver while the main looper runs; take() empties it.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Shadow of the MediaPlayer the service created most recently, set by the create listener
     * below; only the error test uses it.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        // Each track lasts a second and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded, so any other broadcast the service sends never
        // reaches events.
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev905565.app1037057.broadcast." + name);
        }
        // An intent matches a filter only if each of its categories is in the filter, so
        // broadcasts carrying the default category would be dropped without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so an action ending in
                // ".broadcast.STATE_CHANGED" is recorded as "STATE_CHANGED".
                StringBuilder event = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // Bundle.EMPTY stands in for a broadcast without extras, so the loop below needs
                // no null check.
                Bundle extras = intent.getExtras() != null ? intent.getExtras() : Bundle.EMPTY;
                // This order fixes the order inside an event string, such as "POSITION_CHANGED
                // 400"; null and empty values are skipped, which is why a cleared now-playing text
                // shows as a bare "NOW_PLAYING_TEXT_CHANGED".
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                    Object value = extras.get("com.mivorio.dev905565.app1037057.extra." + extra);
                    if (value != null && !"".equals(value)) {
                        event.append(' ').append(value);
                    }
                }
                events.add(event.toString());
            }
        }, filter);
        // create() runs only onCreate; the tests deliver every command through send rather than
        // through the controller.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = tracks("tone_one.mp3", "tone_two.mp3");
        // The first test checks that the notification's content intent opens this class.
        playlist.ownerClass = "com.mivorio.dev905565.app1037057.Audio597123";
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Titles stay fixed while the files vary, so the one-file playlist tracks("missing.mp3") still
     * reports its track as "Tone One".
     */
    private static Playlist tracks(String... files) {
        return new Playlist.PlaylistExpander(KEY, "Tones").expand(files, new String[] {"Tone One", "Tone Two"},
                new String[0], new String[0]).build();
    }

    // An action as the screens send it, then the player's and the broadcasts' turn
    private void send(String action, int index) {
        send(new Intent(action, null, context, service.getClass()).putExtra("com.mivorio.dev905565.app1037057.extra.TRACK_INDEX", index));
    }

    private void send(Intent intent) {
        // Idling the main looper after onStartCommand lets the player's callbacks and the queued
        // broadcasts run before the caller asserts.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> take() {
        // Copies and then clears, so each call returns only the events since the previous call.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    private String playing() {
        // Reads like "Playing Tone Two"; once stopped the title is empty, which gives "Stopped "
        // with its trailing space.
        return service.getState() + " " + service.getTrackTitle();
    }

    private String playToTheEnd() {
        // Advancing the clock by the one-second length from setUp lets the current track reach its
        // end and the service react before the state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return playing();
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() {
        send(service.getPlayAction(), 0);
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Tone One", "TRACK_CHANGED", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), take());
        // The 1000 comes from the media info provider in setUp.
        assertEquals(1000, service.getDuration());
        // Unwraps the foreground notification's PendingIntent to the Intent it was built from.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(playlist.ownerClass, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), 0);
        // seekTo is a direct call, not an intent, so the looper is idled by hand before the events
        // are read.
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("STATE_CHANGED Paused", "POSITION_CHANGED 400"), take());
        assertEquals(400, service.getPosition());
        // Play on the paused track goes on from where it was paused
        send(service.getPlayAction(), 0);
        assertEquals(List.of("STATE_CHANGED Playing"), take());

        send(service.getNextAction(), 0);
        assertEquals("Playing Tone Two", playing());
        send(service.getPrevAction(), 0);
        assertEquals("Playing Tone One", playing());

        // Drops the events from next and previous, which go unchecked, so the stop assertion sees
        // only what stop sent.
        take();
        send(service.getStopAction(), 0);
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Stopped"), take());
        assertTrue(service.isStopped() && !service.hasTrack() && service.getPosition() == -1);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void goesOnAtTheTrackEndByRepeatAndShuffle() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        // Track 1 ends and ONE_TRACK starts it again; then ALL_TRACKS wraps from index 1 to 0, and
        // with repeat off Tone One's end moves on to Tone Two.
        assertEquals("Playing Tone Two", playToTheEnd());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals("Playing Tone One", playToTheEnd());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertEquals("Playing Tone Two", playToTheEnd());
        // With repeat off, the end of the last track stops the service and clears the title.
        assertEquals("Stopped ", playToTheEnd());

        // The shuffled order starts with the chosen track; the other one follows it
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 1);
        assertEquals("Playing Tone One", playToTheEnd());
        assertEquals("Stopped ", playToTheEnd());
    }

    @Test
    public void playerErrorsAreBroadcast() {
        send(service.getPlayAction(), 0);
        take();
        // Raises an unknown-error callback on the player the service is using; the service stops
        // and reports the failure with the track's title.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED Stopped", "ERROR Unable to play Tone One"), take());

        service.setPlaylist(tracks("missing.mp3"));
        send(service.getPlayAction(), 0);
        // Here playback fails while the track is starting rather than while it plays, so the start
        // events come before the stop and error ones.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED Tone One", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "STATE_CHANGED Stopped", "ERROR Unable to play Tone One"), take());
    }

    @Test
    public void playIntentForAnotherPlaylistHasItLoadedThenPlaysIt() throws Exception {
        // Saves the current playlist under the file the load intent names, then clears the
        // service's playlist so it no longer holds the one the play intent asks for.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio597123_playlist.json");
        service.setPlaylist(null);
        Intent load = Audio597123_PlaylistManager.createLoadIntent(context, "Audio597123_playlist.json");
        // Besides the track index, the play intent carries the playlist id and a PendingIntent
        // wrapping the load request; the service cannot play yet and stays stopped.
        send(new Intent("com.mivorio.dev905565.app1037057.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.mivorio.dev905565.app1037057.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev905565.app1037057.extra.PLAYLIST_ID", KEY)
                .putExtra("com.mivorio.dev905565.app1037057.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertTrue(service.isStopped());

        // Robolectric records started services instead of running them, so the test runs the
        // manager's onHandleIntent itself with the intent that was started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        Robolectric.buildService(Audio597123_PlaylistManager.class).create().get().onHandleIntent(started);
        // After idling, the service holds the loaded playlist and plays the requested index 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KEY, service.getPlaylist().id);
        assertEquals("Playing Tone Two", playing());
    }
}
