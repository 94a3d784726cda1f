/*
 * Downloads one URI at a time to a file path on IntentService's worker thread and reports each
 * stage as a local broadcast. A request intent carries the source URI, the target path, a
 * timestamp and options. onHandleIntent reads these, and downloadFile holds a Wi-Fi lock while
 * DownloadHelper copies the data and a ProgressReporter sends progress broadcasts. Cancel intents
 * are handled at once in onStartCommand on the main thread, which sets volatile flags that the
 * running download and onHandleIntent then read. Every broadcast starts from a copy of the
 * request's extras.
 */
package com.garvano.ramadan;

import android.app.IntentService;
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
     * "Downloading" broadcast action.
     */
    public static final String ACTION_BROADCAST_DOWNLOADING = "com.garvano.ramadan.FileDownloader.broadcast.DOWNLOADING";

    /**
     * "Downloaded" broadcast action.
     */
    public static final String ACTION_BROADCAST_DOWNLOADED = "com.garvano.ramadan.FileDownloader.broadcast.DOWNLOADED";
    /**
     * "Cancelled" broadcast action.
     */
    public static final String ACTION_BROADCAST_CANCELLED = "com.garvano.ramadan.FileDownloader.broadcast.CANCELLED";
    /**
     * "Error" broadcast action.
     */
    public static final String ACTION_BROADCAST_ERROR = "com.garvano.ramadan.FileDownloader.broadcast.ERROR";
    /**
     * "Progress" broadcast action.
     */
    public static final String ACTION_BROADCAST_PROGRESS = "com.garvano.ramadan.FileDownloader.broadcast.PROGRESS";
    /**
     * "Cancel" action.
     */
    public static final String ACTION_CANCEL = "com.garvano.ramadan.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.garvano.ramadan.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.garvano.ramadan.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.garvano.ramadan.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.garvano.ramadan.extra.ERROR_MESSAGE";
    /**
     * "Accept header" extra.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.garvano.ramadan.extra.ACCEPT_HEADER";
    /**
     * "Unacceptable MIME types" string array extra.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.garvano.ramadan.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * "Overwrite" boolean extra.
     */
    public static final String EXTRA_OVERWRITE = "com.garvano.ramadan.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.garvano.ramadan.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.garvano.ramadan.extra.TOTAL_BYTES";
    /**
     * The source URI and timestamp of the request now being handled. They are written on the
     * worker thread in onHandleIntent and read on the main thread by onStartCommand to match
     * cancel intents, hence volatile.
     */
    private volatile String fromUri;
    /**
     * Set by a matching cancel or by onDestroy, and cleared nowhere in this class. onHandleIntent
     * checks it after the download returns.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;
    /**
     * The reporter for the current download, replaced for each request. onStartCommand and
     * onDestroy set its own flag so that progress callbacks see a cancel.
     */
    ProgressReporter progressReporter;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the worker thread, one queued intent at a time. A missing URI or path produces only
     * an error broadcast. Otherwise a set cancelled flag wins over success, and a null file,
     * meaning an error was already broadcast, sends nothing more. Overwrite defaults to true when
     * its extra is absent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and is no request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a
     * download is still running on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                    boolean timestampMatches = true;
                    // A cancel older than the current request is ignored, and a zero timestamp on
                    // either side skips the check. Example: a cancel stamped 100 against a request
                    // stamped 200 gives 100 < 200, so nothing is cancelled; stamped 200 or 300, it
                    // matches.
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                        timestampMatches = false;
                    }
                    // A cancel with no URI stops whatever is running; otherwise the URI must be
                    // non-empty and equal to the current one.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampMatches)) {
                        cancelled = true;
                        if (progressReporter != null) {
                            progressReporter.cancelled = true;
                        }
                        // The broadcast names the current URI rather than the one in the cancel
                        // intent, which may be null.
                        broadcastCancelled(this.fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents are still handed to IntentService, which queues them like any request;
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Resolves the target file, downloads into it and returns it. It returns null after
     * broadcasting an error when DownloadHelper throws IOException. Other exceptions, including
     * the one for a filename that cannot be guessed, are not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File toFile = new File(toPath);
        // For a directory target, the file goes inside it under a name guessed from the URI.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // With overwrite off, an existing file is returned untouched and no downloading broadcast
        // is sent. onHandleIntent still reports it as downloaded.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Because the lock is not reference-counted, the single release in finally frees
                // it however many acquires ran.
                wifiLock.setReferenceCounted(false);
                // A failure to acquire the lock is only logged; the download goes on.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            broadcastDownloading(fromUri, toFile.getAbsolutePath(), requestIntent);
            // The reporter gets its own copy of the request intent. It is kept in the field so
            // that a cancel can reach it during the download.
            progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
            DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), requestIntent);
            return null;
        } finally {
            // Checking isHeld covers the case where acquire threw and the lock was never taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return toFile;
    }

    /**
     * Each broadcast helper copies the request's extras first and then writes its own fields over
     * them. Keys such as the timestamp and any extras the caller added therefore come back
     * unchanged.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            intent.putExtras(requestIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns DownloadHelper callbacks into progress broadcasts for one request. totalBytes stays 0
     * until setTotalBytes is called.
     */
    private final class ProgressReporter implements DownloadHelper.ProgressListener {

        private String fromUri;
        private Intent requestIntent;
        private long totalBytes;
        /**
         * Written from the main thread by onStartCommand or onDestroy while the callbacks run on
         * the worker, hence volatile.
         */
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * Broadcasts progress only while not cancelled, and hands the cancel flag back to
         * DownloadHelper as the return value.
         */
        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public int getUpdateThreshold() {
            // Asks for an update every 5% of the total or every 2 MiB, whichever is larger.
            // Example: a 100 MiB total gives 5,242,880 bytes, which is above 2,097,152. A 10 MiB
            // total gives 524,288, so the 2 MiB floor applies, as it also does for an unknown
            // total of 0.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                intent.putExtras(requestIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is delivered, since onStartCommand and the worker both broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raises both flags so that a download still running on the worker stops reporting
        // progress and onHandleIntent treats it as cancelled.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }
}
