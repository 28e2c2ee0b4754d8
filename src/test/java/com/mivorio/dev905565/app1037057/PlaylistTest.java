/*
 * Tests Playlist and its helpers directly, without services: moving through tracks under each
 * repeat mode and with shuffle, comparing playlists, expanding file arrays (the screen's own
 * arrays and a remote .pls served by a local HTTP server), cancelling an expansion that waits on
 * the network, saving and loading JSON files, and passing an AudioItem through a Parcel. tracks()
 * builds playlists of numbered files whose titles equal their file names. serve() adds paths to
 * one lazily started server, and each handler can block on latches so a test can hold a request
 * open.
 */
package com.mivorio.dev905565.app1037057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String KEY = "Audio597123/playlist_1037057_905565_597123";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Created by the first serve call; the tests that serve stop it themselves.
     */
    private HttpServer server;

    private static Playlist tracks(int count) {
        return tracks(KEY, count);
    }

    private static Playlist tracks(String id, int count) {
        // A count of 3 gives track0.mp3, track1.mp3 and track2.mp3, also used as the titles.
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
        }
        // Empty description and type arrays, so each item keeps the defaults the expander gives.
        return new Playlist.PlaylistExpander(id, "Tracks").expand(files, files, new String[0], new String[0]).build();
    }

    // The screen's own arrays, expanded as its playlist manager does it
    private Playlist expandScreenPlaylist() {
        // With only the key set, the builder supplies the id and title passed to the expander; the
        // test later checks the id equals KEY.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = KEY;
        Playlist source = builder.build();
        Resources res = context.getResources();
        return new Playlist.PlaylistExpander(source.id, source.title).expand(res.getStringArray(R.array.Audio597123_track_files),
                res.getStringArray(R.array.Audio597123_track_titles), res.getStringArray(R.array.Audio597123_track_descriptions),
                res.getStringArray(R.array.Audio597123_track_types)).build();
    }

    private void serve(String path, String body, CountDownLatch requested, CountDownLatch release) throws IOException {
        // The first call creates and starts the server on a free port; later calls only add paths
        // to it.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        server.createContext(path, (HttpExchange exchange) -> {
            try {
                // Signals that the request arrived, then waits up to ten seconds on release; a
                // latch already at zero lets the handler answer at once.
                requested.countDown();
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body means 404 with no body (length -1), which the tests use as a remote
            // playlist that fails.
            exchange.sendResponseHeaders(body.isEmpty() ? 404 : 200, body.isEmpty() ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist empty = tracks(0);
        // An empty playlist can neither advance for any reason nor go back.
        assertFalse(empty.advance(Playlist.AdvanceReason.MANUAL));
        assertFalse(empty.advance(Playlist.AdvanceReason.TRACK_END));
        assertFalse(empty.previous());

        Playlist list = tracks(3);
        // The first manual advance on a new list lands on index 0.
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        // Repeat off: nothing after the last track, and nothing before the first
        assertFalse(list.advance(Playlist.AdvanceReason.TRACK_END));
        assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.previous());
        assertTrue(list.previous());
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());

        // One track repeats at its end only; a manual next moves on
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // previous() left the index at 0, so the track end keeps it at 0 while the manual next
        // moves to 1.
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: the end of index 2 goes to 0, and previous from 0 goes back
        // to 2.
        assertTrue(list.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        Playlist single = tracks(1);
        single.setCurrentIndex(0);
        // A single track with repeat off has nothing after it; with ALL_TRACKS it wraps onto
        // itself at index 0.
        assertFalse(single.advance(Playlist.AdvanceReason.TRACK_END));
        single.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(single.advance(Playlist.AdvanceReason.TRACK_END));
        assertEquals(0, single.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist list = tracks(6);
        list.setCurrentIndex(4);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle() is called with index 4 current; each following advance must then yield an
        // index not seen yet.
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        while (list.advance(Playlist.AdvanceReason.TRACK_END)) {
            // HashSet.add returns false for an index already played, which fails the assertion.
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(6, played.size());

        // The mode alone, as the screens set it on a loaded list, shuffles on the first advance
        Playlist loaded = tracks(6);
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        played.clear();
        // Here neither shuffle() nor a current index is set, and manual advances must still visit
        // all six tracks once before advance returns false.
        while (loaded.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(loaded.getCurrentIndex()));
        }
        assertEquals(6, played.size());
    }

    @Test
    public void matchesComparesTracksWhileIsSameInstanceComparesObjects() {
        Playlist one = tracks(4);
        Playlist other = tracks(4);
        // Two separately built lists with the same id and files match even though they are
        // different objects.
        assertTrue(one.matches(other));
        assertFalse(one.isSameInstance(other));
        assertTrue(one.isSameInstance(one));
        // A different track count, a different id or null each make matches false.
        assertFalse(one.matches(tracks(3)));
        assertFalse(one.matches(tracks("Other/list", 4)));
        assertFalse(one.matches(null));

        // Once one of them is shuffled, only that one is identical to itself
        assertTrue(one.isIdentical(other));
        one.shuffle();
        assertTrue(one.isIdentical(one));
        assertFalse(other.isIdentical(one));
    }

    @Test
    public void expandsTheScreensAssetM3uAndARemotePls() throws Exception {
        // Takes the resource ids of the screen's track types and files.
        assertTrue(Playlist.isExpandable(context, R.array.Audio597123_track_types, R.array.Audio597123_track_files));
        Playlist playlist = expandScreenPlaylist();
        assertEquals(KEY, playlist.id);
        // The folder equals the part of KEY before the slash.
        assertEquals("Audio597123", playlist.folder);
        assertEquals(4, playlist.size());
        // Item 2's uri is a bare file name; opening it under the folder from the assets throws if
        // no such asset exists.
        assertEquals("tone_three.mp3", playlist.getItemUri(2));
        assertEquals("Tone Three", playlist.getItem(2).title);
        context.getAssets().open(playlist.folder + "/" + playlist.getItemUri(2)).close();
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertTrue(playlist.getItem(0).isAsset());
        assertFalse(playlist.getItem(3).isCacheable());

        // A latch already at zero never blocks, so both handlers answer at once.
        CountDownLatch now = new CountDownLatch(0);
        // A .pls with two entries: a titled live entry whose length is -1, and an untitled
        // relative file whose length is 95.
        serve("/radio.pls", "[playlist]\nFile1=http://example.org/live\nTitle1=Live\nLength1=-1\nFile2=songs/b.mp3\nLength2=95\n"
                + "NumberOfEntries=2\n", now, now);
        serve("/missing.pls", "", now, now);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Remote/list", "Remote");
        expander.artist = "Someone";
        // Two inputs become three items: the .pls gives two and local.mp3 one; only the first
        // input has a description.
        Playlist remote = expander.expand(new String[] {url("/radio.pls"), "local.mp3"}, new String[] {"Radio", "Local"},
                new String[] {"A station"}, new String[] {"playlist", "audio"}).build();
        assertEquals(3, remote.size());
        assertTrue(remote.getItem(0).type.isLiveStream());
        assertEquals("Live", remote.getItem(0).title);
        // The relative path songs/b.mp3 resolves against the .pls URL, giving /songs/b.mp3 on the
        // same server.
        assertEquals(url("/songs/b.mp3"), remote.getItemUri(1));
        // The entry without its own title takes the input's "Radio" and the input's description,
        // while the expander's artist ends up on the playlist.
        assertEquals("Radio", remote.getItem(1).title);
        assertTrue(remote.getItem(1).isCacheable());
        assertEquals("A station", remote.getItem(1).description);
        assertEquals("Someone", remote.artist);

        Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("Remote/list", "Remote");
        // A 404 for the playlist file makes build return null; null title and description arrays
        // are accepted, and the failure does not count as cancelled.
        assertNull(failing.expand(new String[] {url("/missing.pls")}, null, null, new String[] {"playlist"}).build());
        assertFalse(failing.isCancelled());
        server.stop(0);
    }

    @Test
    public void cancelStopsAnExpansionWaitingOnTheNetwork() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        serve("/slow.m3u", "a.mp3\n", requested, release);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Remote/list", "Remote");
        // A new expander is pending before expand is called.
        assertTrue(expander.isPending());
        Thread worker = new Thread(() -> expander.expand(new String[] {url("/slow.m3u")}, null, null, new String[] {"playlist"}));
        worker.start();
        // Once the request reaches the server the handler blocks on release, so expand is still
        // waiting on the network when cancel is called.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        // The join comes before the handler is released, so the worker can only finish within it
        // because of the cancel, not because of a response.
        worker.join(5000);
        release.countDown();
        server.stop(0);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        // A cancelled expander builds nothing.
        assertNull(expander.build());
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        Playlist playlist = expandScreenPlaylist();
        // Values other than the defaults, to show that they survive the save and load.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.getItem(0).artist = "Tone Generator";
        // Lower bound for the saved timestamp, which must fall between this and the time after
        // save returns.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "Audio597123_playlist.json");
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());
        // No file with ".tmp" added to the name is left after saving.
        assertFalse(context.getFileStreamPath("Audio597123_playlist.json.tmp").exists());

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio597123_playlist.json");
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist loaded = loader.readPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertEquals("Audio597123", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Tone Generator", loaded.getItem(0).artist);
        assertTrue(loaded.getItem(3).type.isLiveStream());

        try {
            // A missing file raises FileNotFoundException itself.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (OutputStream out = context.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
            // JSON cut off after its first key.
            out.write("{\"timestamp\": ".getBytes(StandardCharsets.UTF_8));
        }
        Playlist.PlaylistLoader corrupt = new Playlist.PlaylistLoader();
        try {
            corrupt.load(context, "corrupt.json");
            fail();
        } catch (IOException expected) {
            // Bad content gives an IOException that is not FileNotFoundException and marks the
            // loader as failed.
            assertFalse(expected instanceof FileNotFoundException);
            assertTrue(corrupt.isFailed());
        }
    }

    @Test
    public void audioItemCrossesAParcel() {
        AudioItem item = new AudioItem("http://example.org/a.mp3", "A", "About A", AudioItem.Type.AUDIO);
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        // writeParcelable writes the class name ahead of the fields, so readParcelable needs a
        // class loader that can find AudioItem.
        parcel.writeParcelable(item, 0);
        // Rewinds to the start before reading back.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(copy.isSameAs(item));
        assertEquals("About A", copy.description);
        assertEquals("2024", copy.year);
        // The item read back is not the same item as AudioItem.empty().
        assertFalse(AudioItem.isSameItem(copy, AudioItem.empty()));
    }
}
