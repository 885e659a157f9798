/*
 * Copies an HTTP response body to a file in one call that blocks the calling thread until done.
 * The status and content type are checked before any byte is written. The body then streams in 8
 * KB reads to the .part file. The Listener is told the total size, then the running count every
 * interval bytes, and can stop the transfer. Only a full copy that renames successfully counts as
 * complete; every other exit, including cancel, removes the partial file in the outer finally.
 */
package com.quavanor.dangdutkoplo;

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
 * Fetches a URL into a file over HTTP. The body goes to the file's ".part" sibling, which becomes
 * the file once complete and is deleted when the download is cancelled or fails.
 */
final class Downloader {

    interface Listener {
        int getProgressInterval();

        void setTotalBytes(long totalBytes);

        // Returns true to cancel the download.
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Returns normally when the listener cancels. Throws an IOException with a readable message
     * for a failed request, a content type in unacceptableMimeTypes or a bad URL.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        // Writing to a sibling means a half-written body never appears under toFile's name.
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // getResponseCode performs the request. Any status outside 200-299 fails before the
            // part file is created.
            if (code < 200 || code > 299) {
                throw new IOException("Download failed (HTTP " + code + "): " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped before the lookup: for example, Text/HTML;
                // charset=UTF-8 becomes text/html. The collection therefore has to hold bare
                // lower-case types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Not an audio file (" + mimeType + "): " + fromUri);
                }
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value as it is.
            listener.setTotalBytes(connection.getContentLength());
            long interval = listener.getProgressInterval();
            long progress = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // Reports once at least interval bytes have arrived since the last report. For
                    // example, with interval 100000 and full 8192-byte reads, the first report
                    // comes at 106496 bytes, after 13 reads. An interval of 0 or less reports
                    // after every read.
                    if (progress - reported >= interval) {
                        reported = progress;
                        if (listener.onProgress(progress)) {
                            // Returning here runs both finally blocks: the streams close, the
                            // connection disconnects, and the part file is deleted because
                            // complete is still false.
                            return;
                        }
                    }
                }
                // The last report shows the download complete.
                if (listener.onProgress(progress)) {
                    return;
                }
            } finally {
                out.close();
                in.close();
            }
            // renameTo signals failure by returning false rather than throwing; complete then
            // stays false and the part file is removed.
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to save " + toFile);
            }
            complete = true;
        } catch (RuntimeException e) {
            // Unchecked errors also reach the caller as IOException, such as the
            // ClassCastException from a URL whose connection isn't HTTP.
            throw new IOException(e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
