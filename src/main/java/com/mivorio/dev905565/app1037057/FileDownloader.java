/*
 * Runs file downloads one at a time on an IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the request extras, and downloadFile resolves the
 * target file, holds a WiFi lock and hands a ProgressCallback to UrlDownloader. The outcome
 * becomes a DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED broadcast that carries the
 * caller's extras. Cancel requests arrive through onStartCommand on the main thread. It compares
 * them with the volatile downloadUri and timestamp set by the worker and raises the cancelled
 * flags that onProgress reads on each report.
 */
package com.mivorio.dev905565.app1037057;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The caller sends this action to stop a download; onStartCommand matches it and
     * onHandleIntent drops it.
     */
    final static String ACTION_CANCEL = "com.mivorio.dev905565.app1037057.FileDownloader.action.CANCEL";
    /**
     * One local broadcast action per stage, each carrying the request's extras plus EXTRA_FROM_URI
     * and any stage-specific values.
     */
    final static String BROADCAST_DOWNLOADING = "com.mivorio.dev905565.app1037057.FileDownloader.broadcast.DOWNLOADING";
    final static String BROADCAST_PROGRESS = "com.mivorio.dev905565.app1037057.FileDownloader.broadcast.PROGRESS";
    final static String BROADCAST_DOWNLOADED = "com.mivorio.dev905565.app1037057.FileDownloader.broadcast.DOWNLOADED";
    final static String BROADCAST_ERROR = "com.mivorio.dev905565.app1037057.FileDownloader.broadcast.ERROR";
    final static String BROADCAST_CANCELLED = "com.mivorio.dev905565.app1037057.FileDownloader.broadcast.CANCELLED";

    /**
     * Request keys: FROM_URI and TO_PATH are required, the rest are optional, and OVERWRITE
     * defaults to true.
     */
    final static String EXTRA_FROM_URI = "com.mivorio.dev905565.app1037057.extra.FROM_URI";
    final static String EXTRA_TO_PATH = "com.mivorio.dev905565.app1037057.extra.TO_PATH";
    final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev905565.app1037057.extra.ACCEPT_HEADER";
    final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev905565.app1037057.extra.UNACCEPTABLE_MIME_TYPES";
    final static String EXTRA_OVERWRITE = "com.mivorio.dev905565.app1037057.extra.OVERWRITE";
    final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev905565.app1037057.extra.PROGRESS_BYTES";
    final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev905565.app1037057.extra.TOTAL_BYTES";
    final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev905565.app1037057.extra.ERROR_MESSAGE";
    // Lets a cancel request that is older than the current download be ignored
    final static String EXTRA_TIMESTAMP = "com.mivorio.dev905565.app1037057.extra.TIMESTAMP";

    /**
     * Callback of the current download, set on the worker thread and read on the main thread by
     * onStartCommand and onDestroy to flag cancellation.
     */
    ProgressCallback listener;

    /**
     * Written by the worker at the start of each request and read on the main thread when a cancel
     * arrives, hence volatile.
     */
    private volatile String downloadUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
     * between CANCELLED and DOWNLOADED.
     */
    private volatile boolean cancelled;

    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        // The IntentService gives this name to its worker thread.
        super("FileDownloader");
    }

    /**
     * Turns UrlDownloader's progress reports into PROGRESS broadcasts and hands the cancel state
     * back to the downloader on each report.
     */
    private final class ProgressCallback implements UrlDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        /**
         * Plain field written from the main thread, so onProgress also ORs in the service's
         * volatile flag to avoid missing a cancel.
         */
        boolean cancelled;
        private Intent originalIntent;

        ProgressCallback(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a 100 MB file gives 5 MB. Anything under 40 MB gets the 2 MB floor, as does any
         * call made before setTotalBytes while totalBytes is still 0.
         */
        @Override
        public final int getBufferSize() {
            // Determine buffer size based on filesize (min of 2MB)
            return (int)Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesSoFar) {
            // A cancel may reach the service before this callback is assigned; the service's flag
            // is volatile, so the worker sees it.
            cancelled |= FileDownloader.this.cancelled;
            // The flag only ever turns on, so once it is set no further PROGRESS broadcast goes
            // out.
            if (!cancelled) {
                broadcastProgress(fromUri, bytesSoFar, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Returns the target file after a download, or the existing file untouched when overwrite is
     * false and the file is already there. Returns null for a null URI or path, or after an
     * IOException, which has already been broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent incomingIntent) {
        if (fromUri != null && toPath != null) {
            File toFile = new File(toPath);
            // A directory destination gets a filename guessed from the URI; a null guess throws
            // IllegalArgumentException, which this method does not catch.
            if (toFile.isDirectory()) {
                // If destination directory was specified instead of full path
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            if (overwrite || !toFile.exists()) {
                // Keep WiFi awake whilst downloading
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Appwright-FileDownloader");

                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // An UnsupportedOperationException from acquire is only logged, and
                            // the download goes on without the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String toFilePath = toFile.getAbsolutePath();
                    broadcastDownloading(fromUri, toFilePath, incomingIntent);
                    // A fresh callback for each request, holding a copy of the intent so that
                    // PROGRESS broadcasts carry the caller's extras.
                    listener = new ProgressCallback(fromUri, new Intent(incomingIntent));
                    UrlDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), incomingIntent);
                    return null;
                } finally {
                    // Released in finally, so a failed or cancelled download does not keep WiFi
                    // awake.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
            return toFile;
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent incomingIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller's extras go in first, so that the service's own keys written afterwards
        // replace any caller values with the same name.
        if (incomingIntent != null) {
            intent.putExtras(incomingIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent incomingIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null) {
            intent.putExtras(incomingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent incomingIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null) {
            intent.putExtras(incomingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent incomingIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null) {
            intent.putExtras(incomingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent incomingIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (incomingIntent != null) {
            intent.putExtras(incomingIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onStartCommand or onHandleIntent call, and all
        // of those broadcast through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the live callback, so the next onProgress call hands the
        // cancel back to the downloader.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request is handled in onStartCommand; it reaches this queue too but is no download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Published before the download starts so that a cancel arriving in the meantime can be
        // matched against this request.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without this extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (downloadUri != null && toPath != null) {
            File outputFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
                    intent);
            // A cancel takes priority over a returned file; a null file without a cancel comes
            // only from an IOException already broadcast as ERROR.
            if (cancelled) {
                broadcastCancelled(downloadUri, intent);
            } else if (outputFile != null) {
                broadcastDownloaded(downloadUri, outputFile.getAbsolutePath(), intent);
            }
        } else {
            // When the URI extra was missing, downloadUri is null in this ERROR broadcast.
            broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
                // Only cancel if either timestamp is unset or the cancel request is not older
                // than the current download
                boolean timestampOk = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // A null URI cancels whatever is running and an empty URI cancels nothing;
                // otherwise the URI must equal downloadUri. Example: with a current timestamp of
                // 200, a cancel stamped 150 is ignored, while one stamped 200 or 0 is accepted.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(downloadUri) && timestampOk)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    broadcastCancelled(downloadUri, intent);
                    stopSelf();
                }
            }
        }
        // The super call still queues the intent, so a cancel also reaches onHandleIntent, which
        // skips it.
        return super.onStartCommand(intent, flags, startId);
    }
}
