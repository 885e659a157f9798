/*
 * Runs queued download requests one at a time on the IntentService worker thread. For each request
 * it resolves the target file, holds a Wi-Fi lock while Downloader.download writes it, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR through LocalBroadcastManager. Cancel
 * intents are caught in onStartCommand on the main thread, so they act while a download is
 * running; they set cancelRequested and the current ProgressListener's flag, which the worker
 * reads. currentUri and timestamp are set when a download starts and let a cancel target only that
 * download. The send helpers use broadcastManager, so onCreate must have run first.
 */
package com.quavanor.dangdutkoplo;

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

/**
 * An {@link IntentService} that downloads a file on a separate handler thread
 * and reports its state through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Listener of the download in progress, kept in a field so that onStartCommand and onDestroy
     * can flag it from the main thread.
     */
    ProgressListener listener;
    LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read on the main thread in onStartCommand, hence volatile.
     */
    private volatile String currentUri;
    private volatile long timestamp;
    private volatile boolean cancelRequested;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also flags the running download as cancelled.
        cancelRequested = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.quavanor.dangdutkoplo.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("com.quavanor.dangdutkoplo.extra.TIMESTAMP", 0);
                    // A cancel stamped earlier than the current download is ignored; for example,
                    // a cancel stamped 100 does not stop a download stamped 200. A zero on either
                    // side skips the check.
                    boolean timestampValid = timestamp == 0
                            || this.timestamp == 0
                            || !(timestamp < this.timestamp);
                    // A cancel with no FROM_URI stops whatever is running. An empty URI stops
                    // nothing. Any other URI must match the current download.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri)
                            && timestampValid)) {
                        cancelRequested = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                    }
                }
            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent drops it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand.
        if ("com.quavanor.dangdutkoplo.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Clears any cancel aimed at an earlier download before this one starts.
        cancelRequested = false;
        currentUri = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.quavanor.dangdutkoplo.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.quavanor.dangdutkoplo.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent
                .getStringArrayListExtra("com.quavanor.dangdutkoplo.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is missing, an existing target file is replaced.
        boolean overwrite =
                intent.getBooleanExtra("com.quavanor.dangdutkoplo.extra.OVERWRITE", true);

        if (currentUri != null && toPath != null) {
            File toFile = startDownload(currentUri, toPath, acceptHeader, unacceptableMimeTypes,
                    overwrite, intent);

            // The cancel flag decides the outcome even if the download itself failed. A null file
            // after an error already produced an ERROR broadcast, so no DOWNLOADED is sent.
            if (!cancelRequested) {
                if (toFile != null)
                    sendDownloaded(currentUri, toFile.getAbsolutePath(), intent);
            }
            else {
                sendCancelled(currentUri, intent);
            }
        }
        else {
            sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the target file, or null after an IOException. If overwrite is false and the file
     * already exists, nothing is fetched and the existing file is returned, so the caller reports
     * it as downloaded.
     */
    private File startDownload(String fromUri, String toPath, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, boolean overwrite,
                                Intent args) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // A directory target gets a name guessed from the URL. The
                // IllegalArgumentException below is not caught in this method.
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                }
                else {
                    throw new IllegalArgumentException(
                            getString(R.string.unable_to_determine_filename));
                }
            }
            if (overwrite || !toFile.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                        "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // With reference counting turned off, one release frees the lock however
                        // many acquires were made.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        }
                        catch (UnsupportedOperationException e) {
                            // If the lock cannot be acquired, the download still goes ahead.
                            e.printStackTrace();
                        }
                    }

                    String toFilePath = toFile.getAbsolutePath();
                    sendDownloading(fromUri, toFilePath, args);
                    // Progress broadcasts use a copy of the request intent, so they carry the
                    // caller's extras.
                    listener = new ProgressListener(fromUri, new Intent(args));
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes,
                            listener);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    sendError(fromUri, e.getMessage(), args);
                    // a failed download yields no file
                    toFile = null;
                } finally {
                    // Releases only a lock that is held, since acquiring it may have failed.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return toFile;
    }

    /**
     * Receives callbacks from Downloader.download. It broadcasts progress and hands the cancel
     * flag back on each call.
     */
    final class ProgressListener implements Downloader.Listener {

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getProgressInterval() {
            // Returns the larger of 5% of the total size and 2 MiB. For example, 104,857,600 bytes
            // gives 5,242,880, which is 5 MiB. A total of 10 MiB gives 524,288, so 2,097,152 wins.
            // Before setTotalBytes the total is 0, so the result is 2 MiB.
            return Math.max((int) ((double) totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast.
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    private void sendDownloading(String fromUri, String toFilePath, Intent intent) {
        Intent bintent = new Intent();
        bintent.setAction("com.quavanor.dangdutkoplo.FileDownloader.broadcast.DOWNLOADING");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the FROM_URI and TO_PATH set next override any
        // values with the same keys. Receivers can still match a broadcast to its request by the
        // other extras.
        if (intent != null)
            bintent.putExtras(intent.getExtras());
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", fromUri);
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(bintent);
    }

    private void sendDownloaded(String fromUri, String toFilePath, Intent intent) {
        Intent bintent = new Intent();
        bintent.setAction("com.quavanor.dangdutkoplo.FileDownloader.broadcast.DOWNLOADED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bintent.putExtras(intent.getExtras());
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", fromUri);
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.TO_PATH", toFilePath);
        broadcastManager.sendBroadcast(bintent);
    }

    private void sendProgress(String fromUri, long transferredBytes, long totalBytes, Intent intent) {
        Intent bintent = new Intent();
        bintent.setAction("com.quavanor.dangdutkoplo.FileDownloader.broadcast.PROGRESS");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bintent.putExtras(intent.getExtras());
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", fromUri);
        // Both counts are sent as longs. TOTAL_BYTES is whatever setTotalBytes last stored, which
        // is 0 if it was never called.
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.PROGRESS_BYTES", transferredBytes);
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(bintent);
    }

    private void sendCancelled(String fromUri, Intent intent) {
        Intent bintent = new Intent();
        bintent.setAction("com.quavanor.dangdutkoplo.FileDownloader.broadcast.CANCELLED");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            bintent.putExtras(intent.getExtras());
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(bintent);
    }

    private void sendError(String fromUri, String errorMessage, Intent intent) {
        Intent bintent = new Intent();
        bintent.setAction("com.quavanor.dangdutkoplo.FileDownloader.broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the other helpers, this one passes the Intent itself rather than its extras
        // Bundle.
        if (intent != null)
            bintent.putExtras(intent);
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.FROM_URI", fromUri);
        bintent.putExtra("com.quavanor.dangdutkoplo.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(bintent);
    }
}
