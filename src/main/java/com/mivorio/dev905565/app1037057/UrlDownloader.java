/*
 * Downloads a URL into a file on the calling thread. open follows redirects by hand and returns a
 * connection with a 2xx response. download rejects refused content types and streams the body into
 * a ".part" file beside the target. It reports progress each time at least getBufferSize more
 * bytes have arrived, and once more at the end. The part file replaces the target only if the
 * listener never asks to stop, and the finally block disconnects and removes any part file that is
 * left.
 */
package com.mivorio.dev905565.app1037057;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file on the calling thread, reporting progress to a listener that may stop it.
 */
final class UrlDownloader {
    /**
     * Number of redirects followed; one more 3xx response fails the 2xx check in open.
     */
    private static final int MAX_REDIRECTS = 5;

    interface ProgressListener {
        int getBufferSize();

        /** Returns true to stop the download. */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long totalBytes);
    }

    private UrlDownloader() {
    }

    /**
     * Writes the body of fromUri to toFile through a temporary file beside it. Returns false, with
     * nothing left behind, when the listener stops the download; throws on any failure.
     */
    static boolean download(String fromUri, File toFile, String acceptHeader,
                            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = open(fromUri, acceptHeader);
        // E.g. "/music/a.mp3" is written as "/music/a.mp3.part", so the target is untouched until
        // the rename.
        File tempFile = new File(toFile.getAbsolutePath() + ".part");
        try {
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case ignored: "Audio/MPEG; charset=x" compares as
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(refused)) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            // At least 1, so the reporting step below is never zero or negative.
            int bufferSize = Math.max(listener.getBufferSize(), 1);

            File dir = toFile.getAbsoluteFile().getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Unable to create " + dir);
            }
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                // The read buffer is capped at 64 KiB, but the reporting step keeps the full
                // bufferSize.
                byte[] buffer = new byte[Math.min(bufferSize, 64 * 1024)];
                long total = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // With bufferSize 8192, reports come at the first totals at or past 8192,
                    // 16384 and so on; one read can overshoot a step.
                    if (total - reported >= bufferSize) {
                        reported = total;
                        if (listener.onProgress(total)) {
                            stopped = true;
                            break;
                        }
                    }
                }
                // A final report with the full total, even if the last read just reported it,
                // gives the listener one more chance to stop before the rename.
                if (!stopped && listener.onProgress(total)) {
                    stopped = true;
                }
            }
            if (stopped) {
                tempFile.delete();
                return false;
            }
            // When the rename fails, the finally block deletes the part file and the caller gets
            // the exception.
            if (!tempFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            return true;
        } finally {
            connection.disconnect();
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    private static HttpURLConnection open(String fromUri, String acceptHeader) throws IOException {
        URL url = new URL(fromUri);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // At redirects == 5 the loop stops following, and that 3xx response falls through to
            // the error below.
            if (code >= 300 && code < 400 && redirects < MAX_REDIRECTS) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) {
                    throw new IOException("Redirect without a location from " + url);
                }
                // Location is resolved against the current URL, so relative redirects work.
                url = new URL(url, location);
                continue;
            }
            if (code < 200 || code >= 300) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + url);
            }
            return connection;
        }
    }
}
