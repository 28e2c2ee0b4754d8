/*
 * Runs FileDownloader's onHandleIntent against a local HTTP server on a free port and records the
 * last word of each of its broadcast actions in the order they arrive. Three server paths cover a
 * complete audio download, a response whose content type the request lists as unacceptable, and a
 * slow response that sends half its body, signals the test and then waits for release before
 * sending the rest. The cancel test runs the download on its own thread so the test thread can
 * send the cancel while the transfer is held open. Each test checks the recorded broadcasts and
 * whether the target file exists afterwards.
 */
package com.mivorio.dev905565.app1037057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private HttpServer server;
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Counted down by the slow handler once the first half of its body has been flushed, so the
     * test knows the transfer is under way.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the slow handler back until the test has sent its cancel; tearDown also counts it down
     * so the server thread is not left waiting out its ten-second limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * 102400 zero bytes, sent once by the plain paths and twice by the slow one.
     */
    private final byte[] body = new byte[100 * 1024];

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 selects
        // the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed length gives the client a Content-Length of 102400.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            // text/html is the type every request built by request() lists as unacceptable.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes the server use chunked encoding, so the client cannot know the
            // size in advance.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            // Flushing pushes the first half out before the handler blocks on release.
            out.flush();
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            out.write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the suffix is kept, such as "PROGRESS".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent request(String path, File toFile) {
        Context context = RuntimeEnvironment.getApplication();
        return new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url(path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, toFile.getAbsolutePath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                        new ArrayList<>(Collections.singletonList("text/html")));
    }

    private File target(String name) {
        // The downloads subfolder is not created here.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/" + name);
    }

    @Test
    public void downloadsTheFileWithProgress() throws Exception {
        File toFile = target("track.mp3");
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request("/track.mp3", toFile));
        shadowOf(Looper.getMainLooper()).idle();

        // For this 100 KiB body, exactly one progress broadcast falls between start and finish.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts);
        assertEquals(body.length, Files.size(toFile.toPath()));
    }

    @Test
    public void refusedMimeTypeIsAnErrorAndLeavesNoFile() {
        File toFile = target("page.mp3");
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request("/page.html", toFile));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("DOWNLOADING", "ERROR"), broadcasts);
        assertFalse(toFile.exists());
        // Neither the target nor a file with ".part" added to its path is left behind.
        assertFalse(new File(toFile.getPath() + ".part").exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File toFile = target("slow.mp3");
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(request("/slow.mp3", toFile)));
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // with no extras it cancels whatever runs
        service.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        // The handler is released only after the cancel has been sent, so the cancel reaches the
        // downloader before the transfer can complete.
        release.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        // Checked with contains rather than an exact list, since the number of broadcasts before
        // the cancel depends on timing.
        assertTrue(broadcasts.contains("CANCELLED"));
        assertFalse(broadcasts.contains("DOWNLOADED"));
        assertFalse(toFile.exists());
    }
}
