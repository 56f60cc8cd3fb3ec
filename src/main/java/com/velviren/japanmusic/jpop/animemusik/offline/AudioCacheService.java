/*
 * Keeps the set of cached audio items for one selected cache file, drives helper services for
 * loading, saving, downloading and updating entries, and turns their local broadcasts back into
 * its own AudioCache broadcasts. A download starts in enqueueDownload, which marks the item
 * QUEUED, gives it a path, raises a foreground notification and starts FileDownloader. The item
 * then moves through FileDownloaderReceiver, which updates the active map and counts finished
 * tasks down in activeTasks. Switching files goes through selectCache and switchCache, which save
 * the old map and take the new one from the static cacheMaps registry or load it. Every status
 * change stamps lastChangeTime, and needsSave compares that stamp with lastSaveTime, so a drained
 * download queue or onDestroy writes the map back only after a change.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the ServiceBinder from onBind, and helper services
 * reach it only through intents and local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {

    /**
     * Static registry from cache filename to its map, shared by every instance and created lazily
     * in registerCacheMap. Because it is a ConcurrentHashMap, which rejects null keys and values,
     * registerCacheMap removes the entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Extra listener that statusCallback calls after it broadcasts, and only when this field is
     * non-null.
     */
    private AudioCacheCallbacks.StatusListener statusListener;

    /**
     * Name of the cache file that cacheMap belongs to, or empty while none is selected. SAVE_CACHE
     * and LOAD_CACHE fall back to it, and downloads carry it so their results can be matched to
     * the active cache.
     */
    private String currentFilename = "";

    /**
     * Both hold System.currentTimeMillis() values. For example, a change stamped 1000 and a save
     * stamped 900 make needsSave true, and a SAVED result stamped 1100 makes it false again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Name of the file a loader is working on, or empty when idle. startLoader drops a second
     * request for the same name, and loader results for any other name are ignored.
     */
    private String loadingFilename;
    /**
     * Name of the file a saver is working on, or empty when idle. startSaver drops a repeat
     * request, and saver results are acted on only when they match this name.
     */
    private String savingFilename;
    /**
     * File to load once the running save ends. AudioCacheSaverReceiver starts it, and startLoader
     * and the LOADED handler clear it when they cover that name.
     */
    private String queuedFilename = "";
    /**
     * Count of downloads started by enqueueDownload that have not reported an end. Each terminal
     * result decrements it and clamps it at zero, and reaching zero saves the map if needed and
     * drops the foreground notification.
     */
    private int activeTasks;

    /**
     * Set of source URIs with a download in flight. It is created on first add and set back to
     * null whenever it empties, so null means none are pending.
     */
    private Set<String> pendingUrls; // Aktif download
    /**
     * One receiver per helper service. onCreate registers each receiver only while its field is
     * null, and onDestroy unregisters it and nulls the field, so a receiver is never registered
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * All traffic goes through this in-process broadcast manager, so nothing here is visible
     * outside the app.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same
     * notification that startForeground posted.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Given to each map that becomes active. A successful delete is reported as DELETED with the
     * source URI and path, and a failed one as ERROR carrying the localized message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (fromUri, toPath, success) -> {
        if (success) {
            broadcastDeleted(fromUri, toPath);
        } else {
            broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * This map exists before onCreate runs. onCreate builds a new one only when the field is null
     * or is the EMPTY sentinel.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Installed on whichever map is active. Stamping lastChangeTime here is what makes needsSave
     * true after any status change, before STATUS_CHANGE is broadcast with the item name.
     */
    private AudioCacheCallbacks.StatusListener statusCallback = (filename, status) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.STATUS_CHANGE");
        // IntentFilter matching requires every category on the intent to appear in the filter, so
        // listeners must add CATEGORY_DEFAULT, as this file's own filters do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name, so a receiver can turn it back with
        // DownloadStatus.valueOf.
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.STATUS", status.name());
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener != null) {
            statusListener.onStatusChanged(filename, status);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O, startForeground with the "audio_cache" channel id needs this channel to
        // exist. Low importance, secret lock screen visibility, no badge, no lights and no
        // vibration keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Rebuilding also covers the case where the field was left null, which onDestroy does.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Hooking the callback here ensures that changes to the initial map also count toward
        // needsSave.
        cacheMap.statusListener = statusCallback;
        // The downloader filter lists all five FileDownloader results, and each of them is handled
        // in FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts savingFilename at empty rather than null, so the first startSaver is not
                // matched against a stale name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts loadingFilename at empty for the same reason.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action, so the intent must carry a non-null action. Every branch
     * returns START_NOT_STICKY, so the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing here. Their only effect is that the service becomes
        // started.
        if (action.equals("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.START")) {
        } else if (action.equals("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // startSaver returns without doing anything.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the request is dropped when no status change is newer than
            // the last completed save.
            if (intent.getBooleanExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.ONLY_IF_CHANGED", false)) {
                if (!needsSave()) {
                    return Service.START_NOT_STICKY;
                }
            }
            saveCache(filename);
        } else if (action.equals("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME");
            // Uses the same fallback to currentFilename as SAVE_CACHE, and startLoader ignores a
            // name that is still empty.
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY", false);
            // The PendingIntent rides along with the download and is sent by a receiver once the
            // file is in place, if AUTOPLAY was set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.DELETE")) {
            // The boolean result is not used here. Callers learn the outcome from the DELETED or
            // ERROR broadcast.
            deleteCachedFile(intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Saves the active map under currentFilename only when it changed since the last completed
     * save. It is called when the download count drains and from onDestroy.
     */
    private void persistCurrent() {
        if (needsSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Saves without the needsSave check, unlike persistCurrent.
     */
    private void saveCache(String filename){
        startSaver(filename, cacheMap);
    }

    /**
     * The intent carries only the filename, so the map is first published in the static registry
     * under that name, where findCacheMap can reach it. A repeat request for the file already
     * being saved is dropped, not queued. ContextCompat.startForegroundService uses
     * startForegroundService from O onward and startService before.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) { return; }
        if (cacheMap == null || filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME", filename);
        // Set before the service starts. Only a SAVED, CANCELLED or ERROR result for this name
        // clears it again.
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Loads are tracked the same way as saves, but through a plain startService. A queued load for
     * the same file counts as served and is cleared.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        if (filename.equals(loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * A null map removes the entry, because ConcurrentHashMap cannot hold a null value. An empty
     * or null filename is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap){
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, when the registry was never created, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCacheMap(String filename){
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * filename must be non-null. A name flagged notfound_ in preferences by markNotFound, or the
     * current file, is skipped. Otherwise a loader runs with MERGE_AND_DELETE, and
     * AudioCacheLoaderReceiver finishes the merge when LOADED arrives.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME", filename);
                intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * When no map is registered for the file, a fresh empty map becomes active and is registered,
     * and a load starts. When a map is registered, it takes over both callbacks, optionally
     * absorbs the previous active map, and becomes active. currentFilename is updated in both
     * cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = findCacheMap(filename);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(deleteCallback);
            this.cacheMap.statusListener = statusCallback;
            registerCacheMap(filename, this.cacheMap);
            // When this path is reached from the LOADED handler, loadingFilename still equals
            // filename because it is cleared only after switchCache returns, so this call returns
            // without starting a second load.
            startLoader(filename);
        } else {
            cacheMap.deleteCallback = deleteCallback;
            cacheMap.statusListener = statusCallback;
            if (merge) {
                if (this.cacheMap != null && cacheMap != this.cacheMap) {
                    // The previous map is merged into the found one. For example, entries added to
                    // the placeholder map while its file was loading end up in the loaded map.
                    cacheMap.merge(this.cacheMap);
                }
            }
            this.cacheMap = cacheMap;
        }
        currentFilename = filename;
    }

    /**
     * filename must be non-null. An empty name or the current name does nothing. If a file is
     * already current, its map is registered and saved first, and the switch runs without merging,
     * because the old map stays with its own file. On the first selection, the entries gathered so
     * far are merged into the chosen file's map.
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0) { return; }
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename != null && currentFilename.length() > 0) {
                registerCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            } else {
                switchCache(filename, true);
                return;
            }
        }
        // Also reached when cacheMap is null, as after onDestroy, and in that case nothing is
        // merged.
        switchCache(filename, false);
    }

    /**
     * A change stamped after the last completed save means the map on disk is behind.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * ArraySet keeps a small number of URIs in compact arrays instead of a hash table.
     */
    private void addPending(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Safe to call with a null URI or a null set, and it returns false in both cases.
     */
    final boolean isPending(String fromUri) {
        return ((pendingUrls != null) && (fromUri != null)) && pendingUrls.contains(fromUri);
    }

    /**
     * Equivalent to enqueueDownload with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri,false, false, null);
    }

    /**
     * The builder is created once, and callers change its content text and progress before each
     * build. setOnlyAlertOnce keeps later progress updates from alerting again, and setOngoing
     * keeps the user from swiping the notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or now downloading.
     * Returns false when there is no map, the URI is empty, or storage is unavailable. The pending
     * check runs first and is null-safe, so a duplicate request starts nothing.
     */
    public final boolean enqueueDownload(String fromUri, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // CEK APAKAH SUDAH ADA
        if (!overWrite && cacheMap.isDownloaded(fromUri)) {
            // The map can mark an item as downloaded while its file is gone. Only an existing file
            // ends the call here, and a missing one falls through to a fresh download.
            String path = cacheMap.getPath(fromUri);
            if (new File(path).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);

                Intent intent = new Intent();
                intent.setAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
                return true; // selesai, file sudah ada
            }
        }

        // When storage is unavailable, the method returns false and leaves the item's status
        // unchanged.
        if (CachePreferences.isStorageAvailable()) {
            // Setting QUEUED goes through statusCallback, so it also counts as a change for
            // needsSave.
            cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.QUEUED);
            // mkdirs returns false when the directory already exists, and that result is not
            // needed here.
            new File(cacheMap.getDirectory()).mkdirs();
            // Each download gets a path from newPath, which replaces any path stored earlier for
            // this URI.
            cacheMap.setPath(fromUri, cacheMap.newPath(fromUri));
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TO_PATH", cacheMap.getPath(fromUri));
            downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.ACCEPT_HEADER","audio/*");
            downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY", autoplay);
            // The download is tagged with the cache file that was active when it started. If the
            // active file differs when the result arrives, FileDownloaderReceiver hands the result
            // to AudioCacheUpdater.
            downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
            downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.OVERWRITE", false);

            ArrayList<String> listUnacceptable = new ArrayList<>();
            listUnacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.UNACCEPTABLE_MIME_TYPES", listUnacceptable);
            // The content text is cleared so that a file name shown by an earlier progress update
            // does not linger.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Jumlah task aktif; notifikasi foreground dihapus saat kembali ke nol
            activeTasks++;
            // The foreground notification goes up only for a download that starts. It is taken
            // down when activeTasks drops back to zero in one of the receivers. The service is
            // started too, so it outlives the screens' unbinding and hears the download's result.
            startService(new Intent("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.START", null, this, AudioCacheService.class));
            // This uses the same notification id as the PROGRESS handler, so progress updates
            // replace this notification in place, and stopForeground(true) removes it.
            startForeground(R.id.audio_download_notification, notification);
            startService(downloadIntent);
            // The URI is marked pending only once the download is under way, so a call that
            // returned false leaves no pending entry.
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. Nothing changes locally here: the CANCELLED
     * broadcast from FileDownloader sets the status and updates the counters.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.DownloadStatus status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.DownloadStatus.QUEUED
                ||  status == CacheItem.DownloadStatus.DOWNLOADING) {
                Intent intent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is marked downloaded, even when its path is empty and nothing
     * is deleted. If the file exists, it is deleted by a FileDeleteTask and the result arrives
     * later. If the file is already gone, the flags are reset at once and no broadcast is sent.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!CachePreferences.isStorageAvailable()) {
                return false;
            }
            if (cacheMap.isDownloaded(fromUri)) {
                String path = cacheMap.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // The listener runs when the task reports. Only on success is the
                        // downloaded flag cleared and the status reset to READY.
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri,getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to CacheItem.empty() when there is no active map, as after onDestroy.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Reports whether the active map holds an entry for the URI at all, whether or not it is
     * downloaded.
     */
    public final boolean hasEntry(String uri){
        if (cacheMap != null) {
            return cacheMap.contains(uri);
        }
        return false;
    }

    /**
     * Uses the map's downloaded flag and does not check that the file exists on disk.
     */
    public final boolean isAvailable(String uri){
        if (cacheMap != null) {
            return cacheMap.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Pinning is stored as the map's downloaded flag.
     */
    public final void setPinned(String uri, boolean pinned) {
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, pinned);
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public final void setStatus(String uri, CacheItem.DownloadStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    /**
     * Resolves the name inside the active cache directory, and returns an empty string when there
     * is no map.
     */
    public final String getFilePath(String filename){
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), filename).getPath();
        }
        return "";
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that belong to a cache file other than the active one. The URI arrives in KEY rather than
     * FROM_URI. Only SAVED is rebroadcast, while CANCELLED and ERROR just release the pending
     * entry and the task count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY",false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent whose target has been cancelled throws here, and
                                // the download still counts as done without autoplay.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException wtf) { }
                        }
                    }
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            // Returning the set to null when it empties keeps the rule that null
                            // means nothing is pending.
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        // The task count drops only for a pending URI. When the download was
                        // already released by FileDownloaderReceiver, only the DOWNLOADED
                        // broadcast goes out, so one download is never counted twice.
                        activeTasks--;
                        if (activeTasks <= 0) {
                            // The count is clamped so that extra results never leave it negative.
                            // When the last task ends, the map is saved if it changed, and then
                            // stopForeground(true) removes the notification.
                            activeTasks = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeTasks--;
                        if (activeTasks <= 0) {
                            activeTasks = 0;
                            persistCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Every result carries the cache file the download was started for. A branch acts on the
     * active map only when that file is the current one or when the active map already has the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUDIO_CACHE_FILENAME");
            // Download ini dimulai untuk cache yang sedang aktif
            boolean currentCache = filename != null && filename.equals(currentFilename);
            // Re-adding the URI to the pending set means that a download this instance did not
            // enqueue is also released by its later result.
            if ("com.velviren.japanmusic.jpop.animemusik.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADING);
                        addPending(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            if ("com.velviren.japanmusic.jpop.animemusik.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException wtf) { }
                            }
                        }
                        // The decision is made before the pending entry is removed, because
                        // removing it makes isPending false.
                        boolean removeStatusBar = currentCache || isPending(fromUri);
                        // Unlike the CANCELLED and ERROR branches, this removes the pending entry
                        // whether or not the count drops.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (removeStatusBar) {
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                persistCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above already updated the active map. The original
                    // extras, plus the cache filename, KEY and PATH, go to AudioCacheUpdater,
                    // which answers with broadcasts handled by AudioCacheUpdaterReceiver.
                    if (!currentCache) {
                        // Cache lain diperbarui lewat AudioCacheUpdater
                        String path = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TO_PATH");
                        // The result is forwarded only when the cache filename, the URI and the
                        // path are all non-empty.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // The notification text is the part of TO_PATH after the last '/', or after the
                // last '\\' when there is no '/'. For example, "/a/b/song.mp3" gives "song.mp3", a
                // path with no separator is shown whole, and a null path leaves the text empty.
                String fromUri = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.contains(fromUri)) {
                        String fileName = "";
                        long currentBytes = intent.getLongExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TO_PATH");
                        if (toPath != null) {
                            int last = toPath.lastIndexOf('/');
                            if (last < 0) {
                                last = toPath.lastIndexOf('\\');
                            }
                            if (last >= 0) {
                                fileName = toPath.substring(last + 1);
                            } else {
                                fileName = toPath;
                            }
                        }
                        // Byte counts are narrowed to int for setProgress, so they are exact only
                        // up to Integer.MAX_VALUE bytes, and a missing TOTAL_BYTES gives a maximum
                        // of 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) currentBytes, false)
                                .build();
                        // Posting with the foreground notification's id updates that notification
                        // instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.CANCELLED);
                        boolean removeStatusBar = currentCache || isPending(fromUri);
                        if (removeStatusBar) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                persistCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentCache || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.DownloadStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean removeStatusBar = currentCache || isPending(fromUri);
                        if (removeStatusBar) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeTasks--;
                            if (activeTasks <= 0) {
                                activeTasks = 0;
                                persistCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Results tagged MERGE_AND_DELETE come from mergeAndDeleteCache, and
     * all others come from startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Gabungkan cache lama ke cache aktif, lalu hapus file lamanya
                        boolean updated = false;
                        // The map registered under the old name absorbs the active map and then
                        // becomes the active map. This works only if a map was registered under
                        // that name and the name is not the current file.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap oldCacheMap = findCacheMap(filename);
                            if (oldCacheMap != null) {
                                oldCacheMap.deleteCallback = deleteCallback;
                                oldCacheMap.statusListener = statusCallback;
                                if (oldCacheMap != cacheMap
                                        && cacheMap != null) {
                                    oldCacheMap.merge(cacheMap);
                                }
                                cacheMap = oldCacheMap;
                                // The merged map is registered under the current file, so the next
                                // save writes it there.
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, and the old file is deleted there without
                                // checking the result.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) { }
                                    }).execute(path);
                                }
                                // The flag stops mergeAndDeleteCache from trying this name again,
                                // and the registry entry under the old name is dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                updated = true;
                            }
                        }
                        if (updated) {
                            // The change stamp makes needsSave true, so the merged result is
                            // written back on the next persistCurrent. LOADED is broadcast with
                            // the old filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load for a file that is no longer current is ignored. For the current
                        // file, switchCache moves the placeholder map's entries into the loaded
                        // map, and the new change stamp makes needsSave true afterwards.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // loadingFilename is cleared only after switchCache, so switchCache
                            // cannot start a duplicate load.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME");
                // Only a cancellation of the load still in progress is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge-and-delete is flagged silently so it is not tried
                // again. A missing file in a normal load is reported as an error only when it is
                // the load still in progress.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are not reported. Other errors are reported
                // only for the load still in progress.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Each result for the file being saved clears savingFilename and then starts any queued load,
     * so a queued load waits until the save has ended. Only SAVED sets lastSaveTime, so after
     * CANCELLED or ERROR, needsSave still reports the change.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is taken when the result arrives, not when the save started.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A new ServiceBinder wrapping this instance is returned for each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true tells the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * All of these helpers send through the local broadcast manager with CATEGORY_DEFAULT.
     * FROM_URI and TO_PATH name the source and the file on disk.
     */
    final void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with no message and an empty FILE value, unlike broadcastErrorMessage, which
     * names the URI and the message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers are unregistered before the final save, so no helper result reaches this instance
     * during teardown. The map's callbacks are then detached, so a map still held in the static
     * registry no longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        persistCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Sets notfound_ followed by the filename to true in the "AudioCacheService" preferences,
     * which mergeAndDeleteCache reads before starting a merge. apply writes the value in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }
}
