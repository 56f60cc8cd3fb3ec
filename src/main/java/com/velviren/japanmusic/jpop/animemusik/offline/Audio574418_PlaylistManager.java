/*
 * Loads, expands and saves the shared playlist in the background and reports every outcome by
 * local broadcast. Each handler records its progress through setStatus, both in the status field
 * and in shared preferences, so the static queries can read it from any component. currentPlaylist
 * is the shared state. LOAD replaces it with a fresh file read, EXPAND rebuilds it from resource
 * arrays and may chain a save, and SAVE writes it out. The cancelled flag, loader and expander let
 * CANCEL and onDestroy stop work that is already running.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued LOAD, EXPAND or SAVE one at a time on a single worker thread;
 * only CANCEL acts at once, from onStartCommand on the main thread.
 */
public class Audio574418_PlaylistManager extends IntentService{
	
	 /**
	  * Static, so it outlives this service instance. It is replaced only after a successful load
	  * or expand.
	  */
	 static private Playlist currentPlaylist = null;
	 
	/**
	 * Set in onCreate, before any intent is handled, so every broadcast path can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Starts at UNKNOWN for each new instance, while the copy in preferences keeps the last value
	 * written, even by an earlier instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Once true it is never reset, so every later load or expand handled by this instance reports
	 * as cancelled.
	 */
	private volatile boolean cancelled;

	
	
	/**
	 * The name given to super names the worker thread.
	 */
	public Audio574418_PlaylistManager() {
		super("Audio574418_PlaylistManager");
	}

	/**
	 * Both accessors read and write the static field directly, with no locking.
	 */
	static void setCurrentPlaylist (Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
				.getInstance(this);
    }

    @Override
    public void onDestroy() {    
    	// While SAVING the loader is left alone so a write in progress can finish; the expander is
    	// cancelled in any state.
    	if (status!=PlaylistStatus.SAVING)
    	{
    		if (loader!=null)
    		{
	    		if (loader.isLoading()||loader.isSaving())
	    		{
	    			// Setting the state is the only cancel signal the loader gets; loadPlaylist
	    			// checks isCancelled once read returns.
	    			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	    		}
    		}
    	}
    	if (expander!=null)
    	{
    		if ((expander.isExpanding())||(expander.isRunning()))
    		{
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }
    
    // We override onStartCommand() to handle the CANCEL action for the service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action = intent.getAction();
	            // Checked here rather than in onHandleIntent, which would only reach CANCEL after
	            // the running job had finished.
	            if (ACTION_CANCEL.equals(action)) {
	            	// The flag is set first, so a job that has not yet reached its checks also
	            	// sees the cancel.
	            	cancelled = true;
	            	if (loader!=null)
	               loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	               if (expander!=null)
	            		 expander.cancel();
	            	// stopSelf() without a start id stops the service no matter what other start
	            	// requests are queued.
	            	this.stopSelf();
	            }
		}
		// CANCEL is still passed on and queued, so onHandleIntent sees it later and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent does nothing and broadcasts nothing.
		if (intent!=null)
		{
			Playlist p = null;
			String action = intent.getAction();
			Intent broadcastIntent;
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default age limit is 24 × 3600 × 1000 = 86,400,000 ms. A value of 0 or less
				// turns off the staleness check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600L * 1000L);
				// A null or empty name fails at once with ERROR_LOADING; when the name is null,
				// the error broadcast carries no file name.
				if (fileName==null||"".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
					return;
				}
				// loadPlaylist sets STALE, NOT_FOUND, ERROR_LOADING or FRESH itself, so the status
				// sent below reflects the read.
				p = loadPlaylist(fileName,maxAgeMillisecs);
				// Cancellation overrides any result, so a playlist read before the cancel is
				// dropped and never becomes current.
				if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
	            
	            // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING. It stays
	            // LOADING when the loader reported failure.
	            if (p==null)
	            {
	    			broadcastIntent = new Intent();
	    			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	               broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	               broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	               broadcastManager.sendBroadcast(broadcastIntent);
	            }
	            else
	            {
	            	broadcastIntent = new Intent();
	            	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	            	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// Set before broadcasting so receivers that query getCurrentPlaylist() see the
	            	// new playlist.
	            	setCurrentPlaylist(p);
	            	broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	            	// Only the id travels in the broadcast; the playlist object itself stays in
	            	// currentPlaylist.
	            	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
	            	broadcastManager.sendBroadcast(broadcastIntent);
	            }
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so a later setCurrentPlaylist cannot swap the source in
				// the middle of the expansion.
				Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist==null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
					return;
				}
				// Captured before expanding so error broadcasts name the playlist the expansion
				// started from.
				String existingPlaylistId = existingPlaylist.id;
				int filesArrayResId = intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
				int titlesArrayResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResId = intent
								.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent
								.getStringExtra(EXTRA_FILENAME);
				
				// An empty name disables saving. A null name with the flag set still attempts a
				// save, and savePlaylist reports ERROR_SAVING.
				boolean saveAfterExpanding = (
							!"".equals(fileName) 
							&&intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
											false)
					);
				// This check runs once, before any expansion work; a cancel that arrives later is
				// caught through expander.isCancelled below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,existingPlaylist.id);
					return;
				}
				else
				{
					Resources resources = this.getResources();
					// When resources are unavailable, p stays null and the outcome below is
					// ERROR_EXPANDING.
					if (resources!=null)
					{
						expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
						if (expander!=null)
						{
							String[] files = resources.getStringArray(filesArrayResId);
							String[] titles = resources.getStringArray(titlesArrayResId);
							String[] descriptions = resources.getStringArray(descriptionsArrayResId);
							String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
							// The builder starts from the existing id and name, and these
							// assignments give it the existing playlist's properties, folder,
							// description and cover art.
							expander.properties = existingPlaylist.properties; 
							expander.folder = existingPlaylist.folder; 
							expander.description = existingPlaylist.description; 
							expander.coverArt = existingPlaylist.coverArt;
							// build() runs straight after expand; the branch below handles a null
							// result or a cancelled builder.
							p = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked before the result, so even a finished expansion is
				// dropped if the builder was cancelled in the meantime.
				if (expander!=null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,existingPlaylistId);
				}
				else if (p!=null)
				{
					 setStatus(PlaylistStatus.EXPANDED);
					 // Receives the expanded playlist; currentPlaylist is replaced only after this
					 // call.
					 AudioService.onPlaylistExpanded(p);
					 
					 broadcastIntent = new Intent();
					 broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					 setCurrentPlaylist(p);
					 broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					 broadcastManager.sendBroadcast(broadcastIntent);
					 
					 // The save runs on this same worker thread after the EXPANDED broadcast, so
					 // listeners hear EXPANDED before SAVED or the save error.
					 if (saveAfterExpanding)
					 {
						 savePlaylist(p,fileName);   
					 }
				}
				else 
				{
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null,existingPlaylistId);
				} 
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. If nothing has been loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
	        }
		}
	}
	
	
	/**
	 * Reads the file through a new PlaylistFile stored in loader, so CANCEL and onDestroy can
	 * reach it during the read. Returns the playlist only when it is fresh; every other outcome
	 * returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if (loader!=null)
		{
		   try {
		      	// Taken before the read, so read time does not add to the save's age.
		      	long now = System.currentTimeMillis();
				loader.read(this,fileName);
				// A cancelled read returns null without touching status, which stays LOADING until
				// onHandleIntent sets CANCELLED_LOADING.
				if (loader.isCancelled())
				{
					return null;
				}
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// a saved playlist older than maxAgeMillisecs (or dated in the future) is stale
				long saveAge = now - loader.timestamp;
				// Example: with a limit of 86,400,000 and a save made 90,000,000 ms ago, the
				// result is STALE and null. A negative age, from a timestamp after now, is also
				// STALE.
				if (maxAgeMillisecs>0&&(saveAge<0||saveAge>maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					p = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Only called for a fresh playlist; a stale or failed read never reaches
					// AudioService.
					AudioService.onPlaylistLoaded(p);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to be
				// reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
  /**
   * Writes p to fileName on the worker thread, then broadcasts SAVED with the file name, or the
   * error broadcast with ERROR_SAVING.
   */
  private void savePlaylist(Playlist p, String fileName)
  {
  	// A missing playlist or name fails before any file is touched.
  	if (p==null||fileName==null||"".equals(fileName))
  	{
  		setStatus(PlaylistStatus.ERROR_SAVING);
  		broadcastError(fileName,null);
			return;    				
	}
  	// Set again because the EXPAND path arrives here with status EXPANDED, and onDestroy leaves
  	// the loader running only while the status is SAVING.
  	setStatus(PlaylistStatus.SAVING);
  	// Replacing the loader lets onDestroy and CANCEL act on this writer instead of a previous
  	// reader.
  	loader = new Playlist.PlaylistFile(p);
  	if (loader==null) return;
		try {
			loader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
  		// Reached only after an IOException, because success returns early.
  		broadcastError(fileName,null);
  }

	/**
	 * The in-memory field is updated first, since onDestroy and broadcastError read it, and the
	 * name is then persisted for other components.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		this.status = playlistStatus;
		// Status is stored so other components can read it through getStatus(). The file name must
		// match the one used there.
		SharedPreferences settings = getSharedPreferences("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager", Context.MODE_PRIVATE);
		if (settings!=null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = settings.edit();
			if (sharedPreferencesEditor!=null)
			{
				sharedPreferencesEditor.putString("STATUS",playlistStatus.name());
				// commit() writes synchronously, so the status is stored before the following
				// broadcast is sent.
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; setStatus stores enum names, which valueOf
	 * turns back into constants.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager", Context.MODE_PRIVATE);
		if (settings!=null)
		{
			if (settings.contains("STATUS"))
				playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus from any instance, including
	 * one that has since stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context)==PlaylistStatus.EXPANDING;
	}

	/**
	 * SAVING is not counted as busy here.
	 */
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus==PlaylistStatus.LOADING)
			||(playlistStatus==PlaylistStatus.EXPANDING));
	}
	/**
	 * Unlike isBusy, this counts SAVING and leaves out LOADING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus==PlaylistStatus.SAVING)
			||(playlistStatus==PlaylistStatus.EXPANDING));
	}
	

	/**
	 * Builds an explicit intent that targets this service with the LOAD action; starting it queues
	 * a load of fileName.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574418_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Passing 0 makes this load accept a saved playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Either identifier may be null and is then left out, so receivers must check whether each
	 * extra is present.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before broadcasting.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName!=null)
		   broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId!=null)
		   broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Sent only through LocalBroadcastManager, so receivers must register with that manager to
		// get it.
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it to
	 * other classes.
	 */
	static private final String ACTION_PREFIX = "com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.";

	static public String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	/**
	 * Private, so other code can build these only from getActionPrefix plus the same suffix.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX
			+ "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX
			+ "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX
			+ "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX
			+ "action.SAVE";

	/**
	 * Every broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category
	 * as well as the action, or it will not match.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extras use a different prefix from actions, so senders must use these exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
			"TRACK_TYPES_RES_ID";

	
}
