/*
 * Handles each queued intent on the IntentService worker thread. It parses the named file into a
 * new map and hands the map to AudioCacheService only if this service has not been destroyed in
 * the meantime. Every path ends in exactly one broadcast, whose action names the outcome.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the file
 * name, then broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Shared prefix of the extra keys and broadcast actions, so senders and receivers must build
     * the same strings from it.
     */
    private static final String P = "com.velviren.japanmusic.jpop.animemusik.offline.";

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(P + "extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            // try-with-resources closes the stream whether readFrom succeeds or throws.
            try (InputStream in = openFileInput(filename)) {
                map.readFrom(in);
            }
            // Checked after the read, so a destroy during parsing discards the map instead of
            // registering it.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            // Any other exception from opening or parsing reports ERROR.
            result = "ERROR";
        }
        Intent broadcast = new Intent(P + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(P + "extra.FILENAME", filename);
        // The caller's flag is echoed back, false when absent, so the receiver gets it together
        // with the result.
        broadcast.putExtra(P + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(P + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Set before the superclass stops the worker, so a read still running sees it and reports
        // CANCELLED.
        stopped = true;
        super.onDestroy();
    }
}
