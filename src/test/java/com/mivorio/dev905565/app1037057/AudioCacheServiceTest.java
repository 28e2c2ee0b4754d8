/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and records its local
 * broadcasts. Broadcasts with a status extra go to states, with repeats collapsed; the rest go to
 * events under the last dotted segment of their action. The server sends 50 KiB of audio/mpeg for
 * any path, a 404 for paths under /missing, and holds paths under /slow until release completes,
 * so a test can catch a download in progress. Each test starts with a bound service that uses
 * CURRENT as its cache file and with both lists empty.
 */
package com.mivorio.dev905565.app1037057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Cache file names the tests register and then clear; each service starts on CURRENT.
     */
    private static final String CURRENT = "audio_cache.dat";
    private static final String LEGACY = "Audio597123_cache.dat";
    private final Application context = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Zero-filled body; downloaded file sizes are compared with its length.
     */
    private final byte[] body = new byte[50 * 1024];
    private final List<String> states = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    /**
     * Completed on the server thread when a /slow request arrives.
     */
    private final CompletableFuture<Void> requested = new CompletableFuture<>();
    /**
     * What the server thread for a /slow request waits on.
     */
    private final CompletableFuture<Void> release = new CompletableFuture<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.mivorio.dev905565.app1037057.extra.STATUS");
            if (status == null) {
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            } else if (states.isEmpty() || !states.get(states.size() - 1).equals(status)) {
                states.add(status);
            }
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                requested.complete(null);
                release.join();
            }
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length matches body, so a 404 also carries the full body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Every action the receiver listens for, under the AudioCache broadcast prefix.
        for (String action : "STATUS_CHANGE ERROR DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED LOADED SAVED CANCELLED".split(" ")) {
            filter.addAction("com.mivorio.dev905565.app1037057.AudioCache.broadcast." + action);
        }
        // Broadcasts that carry CATEGORY_DEFAULT match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        service = startService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the cache registry outlive a test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
        // Frees a server thread still held in a /slow request before the server stops.
        release.complete(null);
        server.stop(0);
        // Registering null under each name clears what the tests left in the registry, as the
        // restart test does.
        for (String name : new String[] {CURRENT, LEGACY, "other.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Creates the service, binds it and chooses the cache file, as the screens do. */
    private AudioCacheService startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder is a ServiceBinder, whose weak reference gives back the service instance.
        Object binder = controller.get().onBind(new Intent(context, AudioCacheService.class));
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        service.setCurrentFile(CURRENT);
        // Lets the service finish what choosing the file started, before the lists are cleared.
        host.run();
        states.clear();
        events.clear();
        return service;
    }

    @Test
    public void downloadCachesTheFileOnceAndReportsErrors() {
        String url = url("/track.mp3");
        assertTrue(service.queueDownload(url));
        // The item reads QUEUED at once, before host.run delivers any work.
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(url).state);
        host.run();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), events);
        File file = new File(service.getFilePath(url));
        assertTrue(service.getItem(url).flagged);
        assertEquals(body.length, file.length());
        assertEquals(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), file.getParentFile());
        // A local path passed to getFilePath comes back unchanged.
        assertEquals(file.getPath(), service.getFilePath(file.getPath()));

        events.clear();
        // Queuing a URL that is already cached is accepted, but it only announces
        // ALREADY_IN_CACHE.
        assertTrue(service.queueDownload(url));
        host.run();
        assertEquals(List.of("ALREADY_IN_CACHE"), events);
        String missing = url("/missing.mp3");
        assertTrue(service.download(missing, false, false, null));
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertTrue(events.contains("ERROR"));
        // only started downloads count, so the last one to end drops the notification
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndDeleteRemovesTheFile() throws Exception {
        String url = url("/slow.mp3");
        service.queueDownload(url);
        // deliver starts the download without waiting, so it stays held by the server; requested
        // waits up to 10 s for the request to arrive.
        host.deliver();
        requested.get(10, TimeUnit.SECONDS);
        // Runs what the worker posted to the main looper, after which the item reads DOWNLOADING.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(url).state);
        service.cancelDownload(url);
        host.deliver();
        // The server is released only after the cancel is delivered, so the download ends as
        // CANCELLED with no file left.
        release.complete(null);
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        // A second cancel starts no service, as the null peek shows.
        service.cancelDownload(url);
        assertNull(shadowOf(context).peekNextStartedService());

        String track = url("/track.mp3");
        service.queueDownload(track);
        host.run();
        File file = new File(service.getFilePath(track));
        events.clear();
        assertTrue(service.deleteCached(track));
        host.run();
        assertFalse(file.exists());
        assertFalse(service.isCached(track));
        assertEquals(List.of("DELETED"), events);
    }

    @Test
    public void cacheFilesAreSavedUpdatedByTheUpdaterAndLoadedBack() {
        String url = url("/track.mp3");
        // This progress must survive the save, the switch to other.dat and the reload below.
        service.setItemProgress(url, 1234);
        service.queueDownload(url);
        // saves the cache; the download then ends under the other file, so the updater records it
        service.setCurrentFile("other.dat");
        host.run();
        assertTrue(events.containsAll(List.of("SAVED", "DOWNLOADED")));
        // After the switch this service no longer tracks the URL, yet the reload shows CURRENT
        // holds it as DOWNLOADED.
        assertFalse(service.isTracked(url));

        controller.destroy();
        // a new process starts with an empty registry, so the cache comes from its file, and
        // what the service tracked before it had a file is kept
        AudioCacheService.registerCache(CURRENT, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Tracked before any file is chosen; it must still be present after loading.
        service.setItemProgress(url("/early.mp3"), 5);
        service.setCurrentFile(CURRENT);
        host.run();
        CacheItem item = service.getItem(url);
        assertEquals(1234, item.progress);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.flagged && new File(item.filePath).exists());
        assertEquals(5, service.getItem(url("/early.mp3")).progress);
    }

    @Test
    public void loadAndMergeTakesInAnOldCacheFileOnceAndRemembersAMissingOne() throws Exception {
        String track = url("/track.mp3");
        String old = url("/old.mp3");
        File stale = new File(context.getFilesDir(), "stale.mp3");
        assertTrue(stale.createNewFile());
        // Builds the file to merge: progress 7 for old, and track pointing at a flagged stale.mp3.
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setProgress(old, 7);
        legacy.setFilePath(track, stale.getPath());
        legacy.setFlag(track, true);
        legacy.save(context, LEGACY);
        service.queueDownload(track);
        host.run();
        events.clear();

        // the old file's copy of the track gives way to the current download
        service.loadAndMerge(LEGACY);
        host.run();
        // The stale copy is deleted before LOADED, and the merged file itself is removed, so
        // merging it again starts nothing.
        assertEquals(List.of("DELETED", "LOADED"), events);
        assertEquals(7, service.getItem(old).progress);
        assertTrue(new File(service.getFilePath(track)).exists());
        assertFalse(stale.exists());
        assertFalse(context.getFileStreamPath(LEGACY).exists());
        service.loadAndMerge(LEGACY);
        assertNull(shadowOf(context).peekNextStartedService());

        // A file that does not exist is remembered, so the second attempt starts no service
        // either.
        service.loadAndMerge("Audio597093_cache.dat");
        host.run();
        service.loadAndMerge("Audio597093_cache.dat");
        assertNull(shadowOf(context).peekNextStartedService());
    }
}
