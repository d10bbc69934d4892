/*
 * Downloads a URL to a local file on an IntentService worker thread and reports each stage through
 * broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED, each carrying the source
 * URL. onStartCommand runs on the main thread before an intent is queued, so a CANCEL intent can
 * set the cancelled flags while onHandleIntent is still downloading. onHandleIntent reads the
 * request extras, calls downloadToFile, then checks cancelled to pick the final broadcast. The
 * volatile fields cancelled, currentUrl and downloadTask are the state shared between the two
 * threads.
 */
package com.mivorio.dev410805.app377024;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Written by the main thread on cancel or destroy and read by the worker once the download
     * returns; it is reset at the start of each request.
     */
    private volatile boolean cancelled;
    /**
     * Holds the URL being handled, so a CANCEL intent can be matched against it.
     */
    private volatile String currentUrl;
    /**
     * Points at the current download's task so a cancel can also set that task's own cancelled
     * flag.
     */
    volatile DownloadTask downloadTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when from or to is null or an IOException occurs. If to is
     * a directory, the file name is guessed from the URL: to "/sdcard/dl" with a URL ending
     * "song.mp3" gives "/sdcard/dl/song.mp3". When overwrite is false and the file exists, it is
     * returned without any download.
     */
    private File downloadToFile(String from, String to, String acceptType, Collection unacceptableContentTypes, boolean overwrite) {
        if (from == null || to == null) {
            return null;
        }

        File toFile = new File(to);
        if (toFile.isDirectory()) {
            String guessName = URLUtil.guessFileName(from, null, null);
            if (guessName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, guessName);
        }

        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        // The full-mode Wi-Fi lock keeps Wi-Fi active during the transfer. Because it is not
        // reference counted, a single release frees it; if acquiring is unsupported, the error is
        // logged and the download goes on.
        WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toFullPath = toFile.getAbsolutePath();
            // DOWNLOADING is sent before the connection is opened and carries the absolute target
            // path.
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev410805.app377024.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", from);
            broadcast.putExtra("com.mivorio.dev410805.app377024.extra.TO_PATH", toFullPath);
            sendBroadcast(broadcast);

            downloadTask = new DownloadTask(this, from);
            DownloadTask task = downloadTask;
            if (from == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloadUtils.openConnection(from, acceptType, null, 30000, 60000);
            if (connection != null) {
                // A rejected content type is thrown as FileNotFoundException, an IOException, so
                // it takes the same ERROR-and-null path as network failures.
                if (unacceptableContentTypes != null && HttpDownloadUtils.hasUnacceptableContentType(connection, unacceptableContentTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloadUtils.saveToFile(connection, toFile, task);
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(from, e.getMessage());
            return null;
        } finally {
            // The lock is released on every exit, including the IllegalArgumentException thrown
            // when no file name can be guessed.
            if (lock != null) {
                if (lock.isHeld()) {
                    lock.release();
                }
            }
        }
        return toFile;
    }

    private void broadcastCancelled(String from) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev410805.app377024.FileDownloader.broadcast.CANCELLED");
        broadcast.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", from);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private void broadcastError(String from, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev410805.app377024.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", from);
        broadcast.putExtra("com.mivorio.dev410805.app377024.extra.ERROR_MESSAGE", message);
        sendBroadcast(broadcast);
    }

    /**
     * Package-visible and final, so other classes in this package can report progress; byte counts
     * go out as long extras.
     */
    final void broadcastProgress(String from, long bytes, long total) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev410805.app377024.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", from);
        broadcast.putExtra("com.mivorio.dev410805.app377024.extra.PROGRESS_BYTES", bytes);
        broadcast.putExtra("com.mivorio.dev410805.app377024.extra.TOTAL_BYTES", total);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Raising both flags on destroy lets a running download see that it should stop.
        cancelled = true;
        if (downloadTask != null) {
            downloadTask.cancelled = true; 
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a cancel was handled in onStartCommand
        if ("com.mivorio.dev410805.app377024.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Reset so that a cancel from an earlier request does not mark this one.
        cancelled = false;
        String from = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.FROM_URI");
        currentUrl = from;
        String to = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.TO_PATH");
        String acceptType = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.mivorio.dev410805.app377024.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev410805.app377024.extra.OVERWRITE", true);

        // A missing URL or target path ends the request with ERROR and no download.
        if (currentUrl == null || to == null) {
            broadcastError(currentUrl, getString(R.string.error_invalid_parameters));
            return;
        }

        File result = downloadToFile(currentUrl, to, acceptType, unacceptableContentTypes, overwrite);
        // Cancellation is checked before the result, so a cancelled download reports CANCELLED
        // even if a file came back. A null result without cancellation sends nothing here, because
        // downloadToFile has already broadcast ERROR for IOExceptions.
        if (cancelled) {
            broadcastCancelled(currentUrl);
        } else if (result != null) {
            // AUTOPLAY is copied from the request into the DOWNLOADED broadcast and defaults to
            // false.
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", false);

            String downloadedUrl = currentUrl;
            String toFullPath = result.getAbsolutePath();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev410805.app377024.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev410805.app377024.extra.FROM_URI", downloadedUrl);
            broadcast.putExtra("com.mivorio.dev410805.app377024.extra.TO_PATH", toFullPath);
            broadcast.putExtra("com.mivorio.dev410805.app377024.extra.AUTOPLAY", autoplay);
            sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev410805.app377024.FileDownloader.action.CANCEL")) {
                    String from = intent.getStringExtra("com.mivorio.dev410805.app377024.extra.FROM_URI");
                    // A cancel applies when it names no URL, which cancels whatever is current, or
                    // when it names a non-empty URL equal to currentUrl. Cancelling URL A while B
                    // is downloading does nothing.
                    if (from == null || (from.length() > 0 && from.equals(currentUrl))) {
                        cancelled = true;
                        if (downloadTask != null) {
                            downloadTask.cancelled = true; 
                        }
                        broadcastCancelled(currentUrl);
                    }
                }
            }
        }
        // super queues every intent, including CANCEL ones, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }
}
