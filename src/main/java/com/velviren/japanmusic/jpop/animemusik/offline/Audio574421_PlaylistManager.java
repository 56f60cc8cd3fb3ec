/*
 * Runs playlist work on one background thread: it loads a saved playlist file, expands the current
 * playlist from string-array resources, and saves it, choosing the job by the intent action built
 * from getActionPrefix. onStartCommand sees each intent first on the main thread, so a CANCEL can
 * set flags and cancel the loader or builder that onHandleIntent is still using on the worker
 * thread; the fields both threads touch are volatile. Each step records its PlaylistStatus through
 * setStatus, which also persists it so other components can query it through getStatus and the is*
 * helpers. Results go out as local broadcasts. The static currentPlaylist links the actions: LOAD
 * and EXPAND set it, while EXPAND and SAVE read it.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio574421_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus; broadcastError and the NOT_LOADED broadcast send its name, so
     * it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and not cleared again in this instance, so
     * later LOAD or EXPAND intents handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Current file reader or writer; loadPlaylist and savePlaylist replace it, and onStartCommand
     * and onDestroy cancel it from the main thread by setting its state.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder of the latest expansion; it stays in place after EXPAND finishes, and LOAD also
     * checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Set in onCreate; every broadcast goes through it, so results reach only receivers in this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /* Most recently loaded or expanded playlist */
    private static Playlist currentPlaylist;

    /**
     * Get the filter name prefix for broadcast receivers
     */
    public static String getActionPrefix() {
        // Actions are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
        // "action.CANCEL"; broadcasts use it plus "broadcast." and a name. Extra keys use a
        // different prefix that lacks the Audio574421 part.
        return "com.velviren.japanmusic.jpop.animemusik.offline.Audio574421.PlaylistManager.";
    }

    /**
     * Constructor
     */
    public Audio574421_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio574421_PlaylistManager");
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so broadcastManager is set
        // before the first broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cancel loading or building
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            // A running write is left to finish while status is SAVING; otherwise a loader that is
            // loading or saving is stopped by setting its state to CANCELLED.
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        // An expansion in progress is stopped through the builder's own cancel method.
        if (builder != null && (builder.isRunning() || builder.isExpanding())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onStartCommand(android.content.Intent,
     * int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread for each intent before IntentService queues it, so CANCEL
        // takes effect while an earlier intent is still being handled on the worker thread.
        if (intent != null) {

            final String action = intent.getAction();

            // Stop loading or expanding
            if ((Audio574421_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // LOAD checks this flag after reading, and EXPAND checks it before building.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (builder != null) {
                    builder.cancel();
                }

                // The CANCEL intent is still passed on to super below; onHandleIntent ignores it.
                stopSelf();
            }
        }

        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // IntentService handles intents one at a time in arrival order, so LOAD, EXPAND and SAVE
        // never overlap within one instance.
        if (intent != null) {

            final String action = intent.getAction();

            if ((Audio574421_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME");
                // When the extra is absent the maximum age is one day.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty name fails at once with ERROR_LOADING; when the name was
                // null, the error broadcast carries no FILENAME extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load the playlist
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // Any cancellation takes priority over the load result, even when a playlist
                    // was read in full.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // A null result without cancellation reports why through the STATUS extra,
                        // for example STALE or NOT_FOUND as set by loadPlaylist.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(Audio574421_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        // Upon loading the playlist, send a broadcast to
                        // interested receivers
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio574421_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver can fetch the playlist with
                        // getCurrentPlaylist; the broadcast carries only its id and the file name.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if ((Audio574421_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;

                // Read once into a local, so a later setCurrentPlaylist call does not change the
                // source partway through.
                final Playlist source = currentPlaylist;

                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept for the error broadcasts after the build.
                final String lastPlaylistId = source.id;

                // Each of the four IDs must name a string-array resource; the default of 0 names
                // none.
                final int filesResId = intent.getIntExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveName = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME");
                // A null name passes this test, so saving is still attempted and savePlaylist ends
                // in ERROR_SAVING. Only an empty name skips saving. Example: SAVE_AFTER_EXPANDING
                // true with no FILENAME gives saveAfter true, so an ERROR broadcast follows
                // PLAYLIST_EXPANDED.
                final boolean saveAfter = !"".equals(saveName) && intent.getBooleanExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // When cancelled before building, this reports CANCELLED_EXPANDING with the source
                // id and builds nothing.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    final Resources res = this.getResources();

                    if (res != null) {
                        // The builder takes the source's id and name, and below its properties,
                        // folder, description and cover art, so only the track data comes from the
                        // resource arrays.
                        builder = new Playlist.PlaylistBuilder(source.id, source.name);

                        if (builder != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                            final String[] trackTypes = res
                                    .getStringArray(trackTypesResId);

                            builder.properties = source.properties;
                            builder.folder = source.folder;
                            builder.description = source.description;
                            builder.coverArt = source.coverArt;

                            // Expansion runs here on the worker thread; a CANCEL during it is seen
                            // through builder.isCancelled below.
                            result = builder.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion is reported
                // as cancelled even if build returned a playlist.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the playback service about the expanded playlist
                    AudioService.onPlaylistExpanded(result);

                    // Send a broadcast to interested receivers
                    if (result != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audio574421_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playback service has already received the expanded playlist before
                        // currentPlaylist switches to it. The broadcast goes out before saving, so
                        // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                        currentPlaylist = result;

                        expandedIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.PLAYLIST_ID", result.id);

                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Save the playlist (auto-save when done expanding)
                    if (saveAfter) {
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after a save
                        // the persisted status no longer reads EXPANDED.
                        savePlaylist(result, saveName);
                    }

                } else {
                    // Reached when the Resources object was null or build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, lastPlaylistId);
                }
            } else if ((Audio574421_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist or a
                // missing file name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist source = currentPlaylist;

                final String fileName = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME");

                savePlaylist(source, fileName);
            } else if ((Audio574421_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Read the playlist from the given file. A positive maximum age marks
     * older saved playlists as stale instead of loading them.
     *
     * @param fileName
     * @param maxAgeMillis
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // Stored in the shared field so a CANCEL or onDestroy on the main thread can cancel this
        // read.
        loader = new Playlist.PlaylistFile();
        Playlist result = null;

        if (loader != null) {
            try {
                // Taken before the read, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                loader.read(this, fileName);

                // If the read was cancelled, result stays null and status stays LOADING; an error
                // sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the saved playlist in milliseconds, from the timestamp stored with
                    // it.
                    final long diff = now - loader.timestamp;

                    // Check if playlist is stale
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        // Example with the one-day default: a playlist saved 25 hours earlier has
                        // a diff of 90,000,000, which exceeds 86,400,000, so it is STALE. A
                        // timestamp in the future gives a negative diff and is STALE too. With
                        // maxAgeMillis 0, neither test runs.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Build the playlist
                        result = loader.toPlaylist(this);

                        // FRESH is set only after the conversion, and the playback service
                        // receives the converted playlist after that.
                        setStatus(PlaylistStatus.FRESH);

                        // Pass the loaded playlist to the playback service
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException e) {
                // This catch must stay before the IOException catch because FileNotFoundException
                // is its subclass; a missing file becomes NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // The result is null unless the file was read without cancellation or failure and passed
        // the age check.
        return result;
    }

    /**
     * Write the playlist to the given file and report the result.
     *
     * @param playlist
     * @param fileName
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist or a null or empty name skips straight to ERROR_SAVING at the end.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL intent can still reach this writer, while
            // onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    // Send out a broadcast to interested receivers
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(Audio574421_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // The return skips the error reporting below; a failed guard and an
                    // IOException both fall through to it.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /* Access functions */

    /**
     * Set the status and persist it in the shared preferences.
     *
     * @param status
     */
    private void setStatus(final PlaylistStatus status) {
        // The parameter shadows the field, so this.status is needed.
        this.status = status;

        // Overwrite the old status
        final SharedPreferences prefs = this.getSharedPreferences("com.velviren.japanmusic.jpop.animemusik.offline.Audio574421.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value once this returns; the value stays after the service stops.
                editor.commit();
            }
        }
    }

    /**
     * Get the persisted status of the playlist manager
     *
     * @param context
     * @return
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been saved yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.velviren.japanmusic.jpop.animemusik.offline.Audio574421.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf needs the exact constant name that setStatus writes; any other stored string
            // makes it throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * @param context
     * @return whether the persisted status is EXPANDING
     */
    static boolean isExpanding(final ContextWrapper context) {
        return Audio574421_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return whether the persisted status is LOADING or EXPANDING
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = Audio574421_PlaylistManager.getStatus(context);
        // An expansion counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @return whether the persisted status is SAVING or EXPANDING
     */
    static boolean isBusy(final ContextWrapper context) {
        final PlaylistStatus status = Audio574421_PlaylistManager.getStatus(context);
        // Expanding and saving count as busy; loading does not.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context
     * @param fileName
     * @return an intent that loads the given playlist file
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        // An explicit intent that names this class as its component, with the LOAD action and no
        // data URI.
        final Intent intent = new Intent(Audio574421_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio574421_PlaylistManager.class);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME", fileName);
        // No maximum age: the saved playlist is never treated as stale
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /* Utility functions */

    /**
     * @param fileName
     * @param playlistId
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(Audio574421_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field as it stands, so each caller sets the final status before calling
        // this.
        errorIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.STATUS", status.name());

        // These extras are left out rather than set to null when unknown: EXPAND errors carry only
        // the playlist id, and LOAD and SAVE errors only the file name.
        if (fileName != null) {
            errorIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            errorIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * @param playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Writes the static field that EXPAND and SAVE read, so a playlist set here becomes the
        // source of the next EXPAND or SAVE in any instance.
        currentPlaylist = playlist;
    }

    /**
     * @return
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

}
