/*
 * Runs as a started service whose HandlerThread serializes all work: each start command posts one
 * runnable that downloads when the intent has no action, then calls stopSelf with its own startId.
 * Cancel requests are recorded at once in cancelTimes on the calling thread. The worker checks
 * cancelTimes before connecting and after each read. Every result goes out as a local broadcast
 * carrying the request's extras, so a receiver can match it to its request.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time on its own worker thread, and broadcasts
 * DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR, each with the request's extras.
 * The CANCEL action stops a download of FROM_URI requested before its TIMESTAMP, running or queued,
 * and deletes the partial file.
 */
public class FileDownloader extends Service {
    /**
     * Prefix shared by the action, broadcast and extra names; senders and receivers must build the
     * same strings.
     */
    private static final String P = "com.velviren.japanmusic.jpop.animemusik.offline.";
    private static final long PROGRESS_INTERVAL = 500;

    /** Source URI -> time of its latest cancel request. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Created in onCreate and quit in onDestroy; downloads run on its looper one at a time, so a
     * second request waits until the first finishes.
     */
    private HandlerThread thread;
    private Handler worker;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("FileDownloader");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // The cancel time is stored here rather than on the worker, so it takes effect while the
        // worker is still busy with the download it cancels.
        if (intent != null && (P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
            if (fromUri != null) {
                // Without TIMESTAMP the cancel covers every request made up to now; a later cancel
                // for the same URI replaces the stored time.
                cancelTimes.put(fromUri, intent.getLongExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Cancel commands are posted too, so every stopSelf(startId) runs in arrival order;
        // stopSelf with an older startId does nothing once a newer command has arrived, which
        // keeps the service alive for queued work.
        worker.post(new Runnable() {
            @Override
            public void run() {
                // Only intents without an action are downloads; CANCEL and other actions just
                // reach stopSelf.
                if (intent != null && intent.getAction() == null) {
                    download(intent);
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        thread.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A request is cancelled when its timestamp is at or before the latest cancel for its URI,
     * e.g. a cancel at 1000 stops requests stamped 900 or 1000 but not one stamped 1100.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(P + "extra.FROM_URI");
        String toPath = request.getStringExtra(P + "extra.TO_PATH");
        // A missing TIMESTAMP defaults to 0, so any cancel recorded for the URI stops this
        // request.
        long timestamp = request.getLongExtra(P + "extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send("CANCELLED", request);
            return;
        }
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            // The return skips the catch block, so an existing file is kept when OVERWRITE is not
            // set.
            if (!request.getBooleanExtra(P + "extra.OVERWRITE", false) && file.exists()) {
                sendError(request, "File exists: " + toPath);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setInstanceFollowRedirects(true);
            String accept = request.getStringExtra(P + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            // Any non-2xx code is an error, e.g. a 404 response gives the message "HTTP 404".
            if (code / 100 != 2) {
                sendError(request, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
            // Compares the media type without parameters, lower-cased: "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg", so list entries must be lower case.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                sendError(request, "Unacceptable content type: " + type);
                return;
            }
            // This is -1 when the server sends no length; the final PROGRESS then reports done as
            // the total.
            long total = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            send("DOWNLOADING", request);
            long done = 0;
            // Starting at 0 means the first chunk always sends a PROGRESS broadcast.
            long lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read but before writing, so at most one 16 KB buffer is
                    // read past a cancel, and it is discarded.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Throttles PROGRESS to one per 500 ms; e.g. chunks at 200 and 600 ms after
                    // the last report send only at 600.
                    if (now - lastReport >= PROGRESS_INTERVAL) {
                        lastReport = now;
                        sendProgress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partial file is removed so that a later request without OVERWRITE does not
                // fail with "File exists".
                file.delete();
                send("CANCELLED", request);
                return;
            }
            // A last PROGRESS always carries the full count, because the throttle may have skipped
            // the final chunks.
            sendProgress(request, done, total < 0 ? done : total);
            send("DOWNLOADED", request);
        } catch (IOException | RuntimeException e) {
            file.delete();
            sendError(request, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(P + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(String name, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(name, request));
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = broadcast("PROGRESS", request);
        intent.putExtra(P + "extra.PROGRESS_BYTES", done);
        intent.putExtra(P + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast("ERROR", request);
        // Exception messages may be null; ERROR_MESSAGE is then left out rather than stored as
        // null.
        if (message != null) {
            intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
