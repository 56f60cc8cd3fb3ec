/*
 * Handles SET_DOWNLOADED requests one at a time on the IntentService worker thread, in the
 * foreground with the saver's notification. Each request records a finished download in the named
 * cache map, reading the cache file when no map is registered under that name, then writes the
 * whole map back and broadcasts the outcome locally. On success the broadcast also carries the
 * request's autoplay flag and pending intent, so a receiver can start playback.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, or else the file itself) and writes the file, in the foreground. Then
 * broadcasts SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT), CANCELLED or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String P = "com.velviren.japanmusic.jpop.animemusik.offline.";
    private static final int NOTIFICATION_ID = 574432;

    /**
     * Set in onDestroy; a request handled after that is answered CANCELLED without touching the
     * map.
     */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is ignored and nothing is broadcast.
        if (intent == null || !(P + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(P + "extra.KEY");
        String path = intent.getStringExtra(P + "extra.PATH");
        String result;
        if (stopped) {
            result = "CANCELLED";
        } else {
            try {
                // A registered map is updated in place, so its listener and later saves see the
                // change.
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try (InputStream in = openFileInput(filename)) {
                        // A map read here has no listener or callback, so only the file records
                        // the change.
                        map.readFrom(in);
                    } catch (FileNotFoundException e) {
                        // No file yet: the map starts empty.
                    }
                }
                // setPath keeps just the file name; setStatus comes last, so a status listener
                // already sees the path and flag set.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
                // The whole map is rewritten; an exception at any step, including an unreadable
                // file, gives ERROR.
                try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                    map.writeTo(out);
                }
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(P + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.KEY", key);
        // CANCELLED and ERROR broadcasts carry only KEY.
        if ("SAVED".equals(result)) {
            broadcast.putExtra(P + "extra.PATH", path);
            broadcast.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
            broadcast.putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
