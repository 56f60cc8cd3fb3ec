/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome
 * through local broadcasts. A load reads a file and accepts it only if it is recent enough. An
 * expand rebuilds the shared current playlist from four string-array resources and can then save
 * it. A save writes the current playlist to a file. A static current playlist lets activities and
 * the service share the result. Each step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so static helpers can query progress from elsewhere. Cancel intents
 * are handled on the main thread by flagging the file and builder objects that the worker checks
 * once its work returns.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.velviren.japanmusic.jpop.animemusik.offline.PlaylistStatus.*;

public class Audio574425_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this prefix, and getActionPrefix exposes it for building
     * matching intent filters.
     */
    private static final String ACTION_PREFIX =
            "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * These go out through LocalBroadcastManager, so only receivers registered in this process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    // extras use a different prefix from the actions and broadcasts
    private static final String EXTRA_PREFIX =
            "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS_NAME =
            "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager";
    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS = "STATUS";

    /**
     * Assigned in onCreate, before any intent reaches onHandleIntent, so every broadcast call can
     * use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // loading and saving are I/O operations; expansion is a CPU operation
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can reach
     * the object the worker thread is using and cancel it; volatile makes each new assignment
     * visible across threads.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a cancel intent and never cleared, so once it is set every later load or expand
     * on this service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to shared preferences; broadcasts carry its name in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = UNKNOWN;


    // the current playlist is kept in memory so that activities can share it with the service
    // without reloading it from file
    private static Playlist currentPlaylist = null;
    /**
     * Static, so the playlist outlives any single service instance and activities can read it
     * directly.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Returns null until a load or expand has succeeded or setCurrentPlaylist has been called.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }


    public static String getActionPrefix() { return ACTION_PREFIX; }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Implementation
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public Audio574425_PlaylistManager() {
        // The name labels the worker thread; IntentService hands intents to onHandleIntent on it
        // one at a time, in arrival order.
        super("Audio574425_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel any file operation still in progress (unless saving) and any expansion
        if (status != SAVING) {
            // An ongoing save is left running when the service is destroyed; only a load, or a
            // file operation outside SAVING status, is flagged as cancelled.
            if (playlistFile != null &&
                    (playlistFile.isLoading() || playlistFile.isSaving())
                    ) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // Expansion is cancelled whatever the status.
        if (playlistExpander != null &&
                (playlistExpander.isExpanding() || playlistExpander.isRunning())
                ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent; the cancel intent is still passed on
        // and queued, and onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent broadcast;

        if(intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename goes straight to ERROR_LOADING without touching
                // storage.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading returns, from three sources: the
                    // service flag, the file object's state and a leftover expander.
                    if (!cancelled &&
                            (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())
                            ) {
                        // Null here means loadPlaylist ended in NOT_FOUND, STALE or ERROR_LOADING,
                        // and that status travels with the NOT_LOADED broadcast so receivers can
                        // tell these cases apart.
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist before
                                // receivers hear of it, so they can fetch it with
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // nothing could be loaded (e.g. no file on storage yet), so report
                            // the status
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(CANCELLED_LOADING);
                        // to indicate that loading was cancelled by the user (either via onDestroy()
                        // or via a cancel intent)
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);

                // Expansion works from a snapshot of the current playlist; with none, it ends in
                // ERROR_EXPANDING and an error broadcast with neither filename nor id.
                Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    String currentPlaylistId = oldPlaylist.id;

                    // Callers must supply all four array ids; the default 0 is not a valid
                    // resource id, and getStringArray throws for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename keeps the
                    // flag, and savePlaylist then ends in ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;

                    // A cancel that arrived before this point stops the work before any builder is
                    // created.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // we pass in as much information here as we might have in the
                                // playlist, allowing losses to be minimised
                                playlistExpander.properties = oldPlaylist.properties;
                                playlistExpander.folder = oldPlaylist.folder;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.coverArt = oldPlaylist.coverArt;

                                // The builder starts with the old id, name and metadata, takes the
                                // four arrays and then builds the replacement playlist.
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder may be cancelled from onStartCommand or onDestroy while expand
                    // runs; the result is then dropped and CANCELLED_EXPANDING is reported even if
                    // build returned a playlist.
                    if (playlistExpander == null ||
                            !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(EXPANDED);
                            // let the audio service know that the old playlist has been replaced
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // The save runs on the same worker thread after the expanded broadcast
                            // and sends its own SAVED or ERROR broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    } else {
                        setStatus(CANCELLED_EXPANDING);
                        // although technically this isn't an error intent, for simplicity, we
                        // can send it as if it were
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);

                // Saves whatever is current; if that is null, savePlaylist reports ERROR_SAVING.
                Playlist oldPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(oldPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // don't do anything here...
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns a playlist only when the read neither fails nor is cancelled and the file is
        // recent enough; otherwise it returns null with a status giving the reason, except on
        // cancellation, which leaves LOADING for the caller to replace.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before reading, so a slow read does not add to the file's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistFile.read(this, filename);

                // nothing is loaded if reading was cancelled or failed
                if (playlistFile.isCancelled()) {
                } else if (playlistFile.hasFailed()) {
                    setStatus(ERROR_LOADING);
                } else {
                    // With a one-day limit of 86,400,000 ms, a file stamped two hours earlier
                    // gives 7,200,000 and loads as FRESH. A timestamp in the future gives a
                    // negative difference and counts as STALE unless the limit is zero or less.
                    long difference = currentTimeMillisecs - playlistFile.timestamp;
                    if (maxAgeMillisecs <= 0 ||
                            (difference >= 0 &&
                            difference <= maxAgeMillisecs)
                            ) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(FRESH);

                        // AudioService is notified only for fresh loads.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedSuccessfully = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);

            // This replaces playlistFile, so a cancel intent during the save flags this writer;
            // onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.write(this, filename);
                // Reached only if write returns without throwing.
                savedSuccessfully = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (savedSuccessfully) {
            setStatus(SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } else {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the worker thread, so the new value is stored in preferences
     * by the time this returns, and getStatus calls from other components read it from there.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == EXPANDING;
    }
    /**
     * isLoading and isSaving both count EXPANDING, so an expansion looks busy to callers of either
     * check.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio574425_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the age check in loadPlaylist, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Every failure and cancel path ends here; the current status names what happened, and the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
