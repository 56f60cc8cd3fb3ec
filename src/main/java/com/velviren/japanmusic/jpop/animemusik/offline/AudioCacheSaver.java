/*
 * Runs as an IntentService, so save requests are handled one at a time on a worker thread while
 * the service sits in the foreground. Each request names a cache file; the map registered under
 * that name is written to the app-private file of the same name, replacing its contents, and the
 * outcome is broadcast locally together with the file name. foregroundNotification is shared with
 * AudioCacheUpdater.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to that file, in the
 * foreground, then broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String P = "com.velviren.japanmusic.jpop.animemusik.offline.";
    /**
     * Differs from AudioCacheUpdater's id.
     */
    private static final int NOTIFICATION_ID = 574431;

    /**
     * Set in onDestroy; a request handled after that is answered CANCELLED without writing.
     */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater, on channel "audio_cache".
     */
    static Notification foregroundNotification(Context context) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so repeated calls reuse it.
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(context, "audio_cache");
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request, before super queues the intent for the worker thread.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String result;
        // A name with no registered map, including a null name, gives ERROR.
        if (map == null) {
            result = "ERROR";
        } else if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                // MODE_PRIVATE replaces any earlier file; the stream is closed before SAVED is
                // chosen, so a failure while closing also gives ERROR.
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        // The action ends in SAVED, CANCELLED or ERROR; category DEFAULT is added for receivers
        // whose filters require it.
        Intent broadcast = new Intent(P + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
