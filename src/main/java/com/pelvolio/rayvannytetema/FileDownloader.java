/*
 * Runs HTTP downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast: DOWNLOADING, repeated PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 * onHandleIntent reads the URI, destination and options from intent extras and passes them to
 * downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock, and streams the
 * response into the file through HttpUtils with a DownloadProgressListener. Cancel requests are
 * handled in onStartCommand on the main thread, which sets volatile cancelled flags that the
 * worker thread reads. Each broadcast copies the originating intent's extras so receivers can
 * match it to their request.
 */
package com.pelvolio.rayvannytetema;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} that downloads files in the background and broadcasts its progress.
 */
public class FileDownloader extends IntentService {
    /**
     * Set in onCreate; each broadcast helper uses it, so none may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its cancelled flag from the
     * main thread.
     */
    DownloadProgressListener downloadListener;
    /**
     * Written on the main thread and read on the worker thread after downloadFile returns, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Recorded in onHandleIntent so onStartCommand can tell whether a cancel request targets the
     * current download.
     */
    private volatile String fromUri;
    /**
     * A value of 0 means no timestamp was supplied, which turns off the staleness check in
     * onStartCommand.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the file with the given HTTP URI as the specified file path, overwriting if necessary.
     * @param spec HTTP URI of remote file to download
     * @param destPath path to download to, can be a directory
     * @param acceptHeader value for Accept header
     * @param unacceptableMimeTypes if the Content-Type header matches any of these types, the download fails
     * @param overwrite whether to overwrite existing files
     * @param intent originating intent
     * @return the file, or null if the download failed
     */
    private File downloadFile(String spec, String destPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (spec == null || destPath == null) {
            return null;
        }
        File toFile = new File(destPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // An existing file is returned untouched, and onHandleIntent still reports it as
        // DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            // Did not download
            return toFile;
        }

        // keep Wi-Fi awake for the whole download
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it; a failed
                // acquire is only logged and the download goes ahead.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String actualDestPath = toFile.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.pelvolio.rayvannytetema.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // Originating extras go in first so the FROM_URI and TO_PATH values put afterwards
                // override them.
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.pelvolio.rayvannytetema.extra.FROM_URI", spec);
            // The resolved absolute path, which differs from the requested one when a directory
            // was given.
            broadcastIntent.putExtra("com.pelvolio.rayvannytetema.extra.TO_PATH", actualDestPath);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The listener keeps a copy of the intent and attaches its extras to every PROGRESS
            // broadcast.
            downloadListener = new DownloadProgressListener(spec, new Intent(intent));
            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // A matching Content-Type disconnects and raises FileNotFoundException, an
                // IOException, so the catch below broadcasts ERROR with that message.
                if (unacceptableMimeTypes != null && HttpUtils.matchesContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, toFile, downloadListener);
            }
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(spec, e.getMessage(), intent);
        } finally {
            // Checking isHeld covers a lock whose acquire failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originatingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvolio.rayvannytetema.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            broadcastIntent.putExtras(originatingIntent.getExtras());
        }
        broadcastIntent.putExtra("com.pelvolio.rayvannytetema.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent originatingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvolio.rayvannytetema.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            broadcastIntent.putExtras(originatingIntent.getExtras());
        }
        broadcastIntent.putExtra("com.pelvolio.rayvannytetema.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.pelvolio.rayvannytetema.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * totalBytes is whatever the listener last received through setTotalBytes, 0 if it was never
     * called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originatingIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.pelvolio.rayvannytetema.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originatingIntent != null) {
            broadcastIntent.putExtras(originatingIntent.getExtras());
        }
        broadcastIntent.putExtra("com.pelvolio.rayvannytetema.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.pelvolio.rayvannytetema.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.pelvolio.rayvannytetema.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Lets a running download see the cancel on its next progress callback.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * @param intent fromUri and toPath must be set
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was answered in onStartCommand; it only passes through the queue.
        if ("com.pelvolio.rayvannytetema.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Absent extras give null strings, a timestamp of 0 and overwrite true.
        fromUri = intent.getStringExtra("com.pelvolio.rayvannytetema.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.pelvolio.rayvannytetema.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.pelvolio.rayvannytetema.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.pelvolio.rayvannytetema.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.pelvolio.rayvannytetema.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.pelvolio.rayvannytetema.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
        // Checked before the success branch, so a cancelled download is reported as CANCELLED even
        // when a file came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means failure; IO failures already sent an ERROR broadcast, so nothing more
        // goes out.
        if (file != null) {
            String toFilePath = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.pelvolio.rayvannytetema.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.pelvolio.rayvannytetema.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.pelvolio.rayvannytetema.extra.TO_PATH", toFilePath);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach the download
        // running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.pelvolio.rayvannytetema.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.pelvolio.rayvannytetema.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.pelvolio.rayvannytetema.extra.TIMESTAMP", 0);
                boolean isMatchedValidTimestamp = true;
                // A cancel stamped earlier than the current request is stale: current 2000 and
                // cancel 1500 leaves the download running, while 0 on either side skips the check.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp) {
                    isMatchedValidTimestamp = false;
                }
                // Because && binds tighter than ||, a cancel without FROM_URI stops any download;
                // otherwise the URI must be non-empty, equal the current one and pass the
                // timestamp check.
                if (cancelFromUri == null || cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && isMatchedValidTimestamp) {
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The cancel intent still goes to super and is queued; onHandleIntent returns early for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    private final class DownloadProgressListener implements HttpUtils.ProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total with a 2 MiB floor: 100 MB gives 5 MB, while 10 MB or an
            // unknown total of 0 gives 2,097,152.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressTotalBytes) {
            // Once cancelled, broadcasts stop and true is returned to the caller.
            if (!cancelled) {
                broadcastProgress(fromUri, progressTotalBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
