/*
 * Looks up a live stream's SHOUTcast status off the main thread. doInBackground derives the
 * server's /7.html from the stream URL, fetches at most 4 KB of it and checks it against RECORD
 * before ShoutcastInfo parses it. Every failure leaves a code in error. On the main thread,
 * onPostExecute passes that code to onError before onInfoReceived. The url and error fields carry
 * state from the background step to the main-thread step, so one instance serves one execute.
 */
package com.quavanor.dangdutkoplo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast status page (7.html) of a live stream's server.
 */
final class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface MediaListener {
        /** Called last for every look-up that isn't cancelled; info is null when none was read. */
        void onInfoReceived(ShoutcastInfo info);

        /**
         * url is the stream URL given to execute(). Code -1: the server has no status page to
         * give, -3: its page isn't a status record, -2: the look-up was cut short (worth a retry).
         */
        void onError(String url, int code);
    }

    /** Six numbers then the song title, between the body tags. */
    private static final Pattern RECORD =
            Pattern.compile("<body>(\\s*[-+]?\\d+\\s*,){6}.*?</body>", Pattern.DOTALL);

    private final MediaListener listener;
    /**
     * Set in doInBackground and read in onPostExecute. AsyncTask makes the background writes
     * visible to the main thread.
     */
    private String url;
    /**
     * 0 means no error. It is set at most once per run, to -1, -2 or -3.
     */
    private int error;

    StreamInfoTask(MediaListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // The page sits at the server's root, whatever the stream's own path is.
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast answers agents that aren't browsers with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status but 200, redirects included, counts as "no status page".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -1;
                return null;
            }
            // The record is short; reading no more than this never takes a stream for the page.
            byte[] buffer = new byte[4096];
            int length = 0;
            InputStream in = connection.getInputStream();
            try {
                int count;
                // Stops when the buffer is full or read returns -1. A stream that keeps sending is
                // cut at 4096 bytes rather than read forever.
                while (length < buffer.length
                        && (count = in.read(buffer, length, buffer.length - length)) > 0) {
                    length += count;
                }
            } finally {
                in.close();
            }
            String text = new String(buffer, 0, length, "UTF-8");
            // find accepts the record anywhere in the text, so the html around the body tags
            // doesn't matter. A body whose first six fields aren't integers is rejected with -3.
            if (!RECORD.matcher(text).find()) {
                error = -3;
                return null;
            }
            return new ShoutcastInfo(text);
        } catch (InterruptedIOException e) {
            error = -2;
        } catch (IOException e) {
            // Covers a malformed URL, a refused connection and a failed read.
            error = -1;
        } finally {
            // Runs on every outcome, including the early returns.
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // Only failed look-ups report a code, and always before the info, which is null on that
        // path.
        if (error != 0) {
            listener.onError(url, error);
        }
        // Sent after an error too, so the caller always hears the look-up end.
        listener.onInfoReceived(info);
    }
}
