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
 * This is a service that can perform several background operations on a playlist. It will use a
 * broadcast manager to notify listeners whenever something happens that might be of interest.<br/>
 * It can handle requests to:
 * <ul>
 * <li>Load a playlist from a file on the local file system.</li>
 * <li>Expand a playlist with the track details held in the application's resource arrays.</li>
 * <li>Save a playlist to a file on the local file system.</li>
 * </ul>
 */
public class Audio574422_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD =
			"com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILE_NAME =
			"com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MS =
			"com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Name of the shared preferences file that holds the status. */
	private static final String PREFS_NAME =
			"com.samplestudio.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager";
	/** Shared preferences key of the status. */
	private static final String KEY_STATUS = "STATUS";
	/** Maximum age of a loaded playlist file (one day) when the intent doesn't specify one. */
	private static final long DEFAULT_MAX_AGE_MS = DateUtils.DAY_IN_MILLIS;

	/**
	 * The current form of the playlist, either as loaded from file or as expanded.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Sends local broadcasts to the listening components.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Contains whatever operation is going on right now with the playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Used internally for file load and save operations.
	 */
	private volatile Playlist.PlaylistFile playlistIo;
	/**
	 * Used internally for playlist expansion operations.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/** Turns {@code true} when asynchronous cancellation of operations is requested. */
	private volatile boolean cancelled;

	/**
	 * Sets the playlist for this manager that will be available to all its internal and external
	 * clients.
	 * @param playlist The resolved playlist form.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * The playlist that I'm currently managing.
	 * @return The active playlist form I've managed thus far.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Sole constructor. Passes a name to the super constructor.
	 */
	public Audio574422_PlaylistManager() {
		super("Audio574422_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads and expansions still running are flagged cancelled. While status is SAVING the file
	 * object is left alone, so a write can run to completion.
	 */
	@Override
	public void onDestroy() {
		// Cancel any file or expansion work still in progress, unless a save is underway.
		if (status != PlaylistStatus.SAVING &&
				playlistIo != null && (playlistIo.isLoading() || playlistIo.isSaving())) {
			playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isExpanding() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued. A CANCEL can therefore reach
		// work that onHandleIntent is busy with, rather than waiting behind it in the queue.
		if (intent != null) {
			// Cancellation is handled here rather than in the queued work.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// Manually signal a cancellation request to the active worker threads.
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, so onHandleIntent must keep ignoring it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Try to load a playlist from the specified file name on the local filesystem. If
				// this playlist is not too old then it can be returned to the calling component for
				// immediate consumption.
				final String playlistFileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// The default of one day applies only when the extra is missing. createLoadIntent
				// always passes 0, which turns the age check off.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE_MS);
				// A null or empty name fails before any file object is created, so the error
				// broadcast carries no file name.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				else {
					final Playlist oldPlaylist = loadPlaylist(playlistFileName, maxAgeMS);
					// A cancel can land on the flag, on the file reader or on the expander, so all
					// three are checked before anything is broadcast.
					if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (oldPlaylist != null) {
							// Send the playlist right over to the listeners.
							broadcastPlaylist(
									oldPlaylist, BROADCAST_PLAYLIST_LOADED, playlistFileName);
						}
						else {
							// No playlist could be loaded; the status tells the listeners why.
							broadcastManager.sendBroadcast(new Intent(
											BROADCAST_PLAYLIST_NOT_LOADED).
											addCategory(Intent.CATEGORY_DEFAULT).
											putExtra(EXTRA_STATUS, status.name()).
											putExtra(EXTRA_FILE_NAME, playlistFileName)
							);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// The static field is read once so that a setLoadedPlaylist call during expansion
				// can't change which playlist is expanded and reported.
				final Playlist oldPlaylist = loadedPlaylist;
				final String oldPlaylistId;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
				}
				else {
					// Can't expand a null playlist instance.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get all the pertinent information out of the parcel that will be needed in the
				// expansion operation, including the integer resource ID's for the arrays of
				// files, titles, descriptions and track types. The parcel may give clues as
				// to whether I am to auto-save the playlist as it expands, in lieu of an actual
				// save intent being issued.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String outFileName = intent.getStringExtra(EXTRA_FILE_NAME);
				// A null file name gets past this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(outFileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Expand the currently loaded playlist using information retrieved from the
				// system's resources.
				Resources resources;
				if (cancelled) {
					// No need to expand it if it's already been cancelled before we got to this
					// point. Broadcast a playlist cancellation message right away.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}
				else if (oldPlaylist != null && (resources = getResources()) != null) {
					playlistExpander = new Playlist.PlaylistBuilder(
							oldPlaylist.id, oldPlaylist.name);
					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);

						// Carry the old playlist's other properties over to the builder.
						final Playlist.PlaylistBuilder builder = playlistExpander;
						// The builder only takes id and name, so the rest of the metadata is
						// copied by hand.
						builder.properties = oldPlaylist.properties;
						builder.folder = oldPlaylist.folder;
						builder.description = oldPlaylist.description;
						builder.coverArt = oldPlaylist.coverArt;
						expandedPlaylist =
								builder.expand(files, titles, descriptions, trackTypes).build();
					}
				}

				// This is checked before the result because a cancel that arrives during expand
				// may still leave build() returning a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Cancelled out. Broadcast an error of sorts to whatever activity is listening.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				else if (expandedPlaylist != null) {
					// Playlist expanded fine. That means I'm good to send it to whatever activity is
					// listening to my broadcast.
					setStatus(PlaylistStatus.EXPANDED);

					// Let the audio service know about the expansion.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					// Hand the expanded playlist over to the listeners before anything is saved.
					broadcastPlaylist(expandedPlaylist, BROADCAST_PLAYLIST_EXPANDED, null);

					// Also, I may need to write the expanded playlist to file so that the work
					// done expanding it is kept.
					if (saveAfterExpanding) {
						// This moves status from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, outFileName);
					}
				}
				else {
					// I couldn't expand the playlist for some reason. Broadcast another type of
					// error to the parent activity.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded yet, this ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILE_NAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// This is handled earlier in onStartCommand(), so nothing to do here.
			}
		}
	}

	/**
	 * Loads a playlist from the local file system and hands it to the audio service so that it
	 * will be immediately available to all interested parties.
	 * @param playlistFile File containing the playlist that is to be loaded into memory.
	 * @param maxAge Maximum age of the local copy of the playlist in milliseconds. If the playlist
	 * file is older, then I return {@code null}. Passing zero or less disables the age check.
	 * @return The loaded playlist, or {@code null} if it failed to load.
	 */
	private Playlist loadPlaylist(final String playlistFile, final long maxAge) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can flag it cancelled from another
		// thread.
		playlistIo = new Playlist.PlaylistFile();
		if (playlistIo != null) {
			try {
				// The time is taken before the read, so the time spent reading doesn't count
				// toward the age. With maxAge 86400000 and a file stamped 1000 ms earlier, the age
				// is 1000 and the file is FRESH.
				final long timeNow = System.currentTimeMillis();

				playlistIo.read(this, playlistFile);
				// A cancelled read returns null and leaves status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					// The file may still be too old to keep around.
					final long playlistAge = timeNow - playlistIo.timestamp;
					// A timestamp in the future gives a negative age, which counts as STALE unless
					// maxAge is 0 or less.
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						playlist = playlistIo.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistIo.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the provided playlist to disk using {@code Playlist.PlaylistFile}.
	 * @param playlist The playlist to save.
	 * @param outFileName Target file name.
	 */
	private void savePlaylist(final Playlist playlist, final String outFileName) {
		if (playlist == null || outFileName == null || "".equals(outFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// A fresh writer per save. Storing it in the field lets a CANCEL intent reach it.
		playlistIo = new Playlist.PlaylistFile(playlist);
		if (playlistIo == null) {
			return;
		}
		try {
			playlistIo.write(this, outFileName);
			// SAVED is set and broadcast only when write returns without throwing.
			setStatus(PlaylistStatus.SAVED);
			broadcastManager.sendBroadcast(
					new Intent(BROADCAST_PLAYLIST_SAVED).
					addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILE_NAME, outFileName)
			);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFileName, null);
		}
	}

	/**
	 * Sets my {@code PlaylistStatus} and, more importantly, saves it off in my shared preferences
	 * for retrieval by whatever activity that wants to know about my intentions at a given moment.
	 * @param statusValue The value to be set.
	 */
	private void setStatus(final PlaylistStatus statusValue) {
		// The status lives in the field for this instance and in shared preferences for other
		// components. commit() writes synchronously on the calling thread.
		status = statusValue;

		// Store the status in the shared preferences so that other components can query it.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor sprefsEdit = prefs.edit();
			if (sprefsEdit != null) {
				sprefsEdit.putString(KEY_STATUS, statusValue.name());
				sprefsEdit.commit();
			}
		}
	}

	/**
	 * Retrieves the current status of my playlist that was previously saved to the shared
	 * preferences object.
	 * @param context Where to gather my preferences from.
	 * @return My current status, whatever it may be.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet. valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(
							KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Checks to see if, according to the shared preferences object, the playlist is being actively
	 * expanded by this service (see {@link PlaylistStatus#EXPANDING}).
	 * @param context Where to gather my preferences from.
	 * @return {@code true} if I am expanding it right this minute.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// This reads the persisted value, not the field of a running instance.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see if, according to the shared preferences object, the playlist is being actively
	 * loaded or expanded (see {@link PlaylistStatus#LOADING}).
	 * @param context Where to gather my preferences from.
	 * @return {@code true} if I am currently loading or expanding it.
	 */
	static boolean isBusyLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as busy for both loading and saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Checks to see if, according to the shared preferences object, the playlist is being actively
	 * saved or expanded (see {@link PlaylistStatus#SAVING}).
	 * @param context Where to gather my preferences from.
	 * @return {@code true} if I am currently saving or expanding it.
	 */
	static boolean isBusySaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an {@code Intent} that can be fired to load an existing playlist off the filesystem.
	 * @param context Who to launch the intent for.
	 * @param fileName Name of the file to load.
	 * @return An intent that can be fired to load a playlist from the local file system.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		// The target class is named explicitly, so the intent goes only to this service.
		return new Intent(ACTION_LOAD, null, context, Audio574422_PlaylistManager.class).
			putExtra(EXTRA_FILE_NAME, fileName).
			// A maximum age of zero loads the file without regard to its age.
			putExtra(EXTRA_MAX_AGE_MS, 0L);
	}

	/**
	 * Sends the internal state of this instance of the service (namely {@code PlaylistStatus})
	 * back to listeners as an error broadcast.
	 * @param outFileName Pertinent file name passed to the main thread if this is known. Supply
	 * {@code null} if it would just be confusing. It will be used to set the outgoing message's
	 * extras.
	 * @param playlistId {@code Playlist} ID to broadcast along with the error. Pass {@code null} if
	 * the playlist ID is unknown or unusable.
	 */
	private void broadcastError(final String outFileName, final String playlistId) {
		// The status is read when the broadcast is built, so callers must call setStatus first.
		final Intent doneIntent = new Intent(BROADCAST_ERROR).
			addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_STATUS, status.name());
		if (outFileName != null) {
			doneIntent.putExtra(EXTRA_FILE_NAME, outFileName);
		}
		if (playlistId != null) {
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(doneIntent);
	}

	/**
	 * Makes the passed playlist the loaded one and broadcasts its ID on the passed action.
	 * @param playlist The playlist to be broadcast.
	 * @param broadcastAction Which broadcast to send the playlist on.
	 * @param fileName Pertinent file name to add to the broadcast (set to {@code null} if not
	 * applicable).
	 */
	private void broadcastPlaylist(
			final Playlist playlist, final String broadcastAction, final String fileName) {
		if (playlist != null) {
			Intent doneIntent = new Intent(broadcastAction).
				addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before the broadcast goes out, so a receiver calling
			// getLoadedPlaylist sees it. The intent itself carries only the ID.
			loadedPlaylist = playlist;
			if (fileName != null) {
				doneIntent.putExtra(EXTRA_FILE_NAME, fileName);
			}
			doneIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(doneIntent);
		}
	}

	/**
	 * This is the prefix of every ACTION_ and BROADCAST_ constant. The EXTRA_ keys do not start
	 * with it.
	 */
	public static String getActionPrefix() {
		return "com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.";
	}
}
