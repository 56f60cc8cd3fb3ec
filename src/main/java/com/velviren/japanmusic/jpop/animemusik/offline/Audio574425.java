/*
 * Runs a music player screen that lists one playlist in a RecyclerView and controls a bound
 * AudioService through direct calls and start-service intents, while a separately bound
 * AudioCacheService tracks each track's download state. The playlist is built from resource
 * arrays, or, when it is expandable, loaded, expanded and saved by Audio574425_PlaylistManager,
 * which reports back through local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * both services and registers four receivers, and onStop undoes all of it, so receiver callbacks
 * only arrive between those two calls. Service broadcasts update the seek bar, title and
 * play/pause buttons only while the service is playing this screen's playlist, and each state
 * change reruns CacheSyncTask to reconcile cache entries with the files on disk. Context-menu
 * actions set tracks as system sounds after the write-settings and storage permission steps, queue
 * downloads, and fetch track info into managed dialogs 2 and 3.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as both listeners of AudioListAdapter,
 * so row taps arrive in onTrackClicked and row long-presses in onCreateTrackContextMenu, with the
 * row position as the track index.
 */
public class Audio574425 extends AndromoActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * One static checker is shared by every instance of this screen; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Background colour from the toolbar swatch, applied to the music_controls layout in
	 * onToolbarSwatchReady.
	 */
	private int controlsBackground;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	String statusText;
	/**
	 * Obtained from the binder in onServiceConnected and cleared only in onDestroy, so between
	 * onStop and the next connection it still refers to the last bound service.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Running CacheSyncTask, if any; runCacheSync cancels and replaces it, and onStop cancels it
	 * before the cache service is unbound.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root view of track-info dialog 2, inflated in onCreateDialog; onSaveInstanceState reads the
	 * scroll position from it.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, saved and restored so a recreated dialog returns
	 * to the same place; reset to 0 for each new track.
	 */
	int trackInfoScrollY;
	/**
	 * Title, album, artist, year, Shoutcast status and description shown by dialog 2. They live on
	 * the activity, not the dialog, so onSaveInstanceState can store them and onPrepareDialog can
	 * refill a recreated dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is fetching. It is saved as a parcelable, and a restored non-null
	 * value makes onCreate treat the info flow as active.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch behind dialog 3; cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A uri compared by hasNewHtml: a live item whose uri equals it skips the Shoutcast fetch and
	 * goes straight to AudioTrackInfoFallback. It is volatile so a value written on another thread
	 * is seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from Audio574425_PlaylistManager rather than only from resource
	 * arrays; decides whether onStop saves and onRestart reloads the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh plays track 0; both paths clear it
	 * after acting on it.
	 */
	private boolean playFirstOnConnect;
	private boolean activityRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view is expanded while the playlist expands; null when the
	 * menu has not been built or needRefresh removed the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshItem runs before the menu exists; onCreateOptionsMenu expands the item
	 * once it is found.
	 */
	private boolean refreshPending;
	/**
	 * Keeps the refresh item in the options menu; set only for expandable playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while dialog 2 is visible; its OK and cancel handlers clear it, and it is saved so a
	 * recreated screen knows the dialog was open.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheCallbacks cacheLoader;

	/**
	 * Cached views, looked up lazily by the setters below. A null means look it up again, which
	 * onStop and playTrack rely on for seekBar and titleView.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Resource id of the app label for share texts. -1 means onCreate has not read it yet.
	 */
	int appLabelId = -1;
	/**
	 * Pending sound request: 1 ringtone, 2 notification, 3 alarm, -1 none. It survives the trip
	 * through the system settings screen so onActivityResult can resume the request.
	 */
	private int requestCode = -1;
	/**
	 * Playlist index that the pending sound request applies to, or -1 when nothing is pending.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused so a new message replaces the text of the one already shown instead of
	 * queueing another.
	 */
	private Toast toast = null;
	/**
	 * Tint for the enabled controls and for the shuffle and repeat icons when their mode is on;
	 * applyThemeColors derives it from the toolbar theme or the swatch.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for shuffle and repeat while their mode is off, derived from activeColor through the
	 * toolbar theme.
	 */
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is true only between connect and disconnect, and bindRequested is true from
	 * bindService until onStop. Together they keep onStart from binding twice and let onStop
	 * unbind a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Blink phase read by the blinker: true means the next tick shows the current time, false
	 * means it hides it.
	 */
	private boolean timeVisible = false;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run there and may
	 * touch views and managed dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, or -1. It is consumed once, by onServiceConnected
	 * or by refreshAdapter, whichever first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Once the player service connects, this adopts or hands over the playlist, applies any
	 * pending auto-play and redraws the controls and mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {
			// The binder carries a reference to the service object, so calls reach it directly in
			// this process rather than through IPC.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// The UI is refreshed before the playlist is reconciled below, so a seek bar drawn
			// here reflects the service's list as it was at connection time.
			updatePlayerUi();
			// Paused playback of this playlist makes the current time blink, matching what
			// AudioServiceReceiver does on a Paused broadcast.
			if( audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
				startTimeBlink();
			if( playlist != null && audioService != null ) {
				Playlist serviceList = audioService.getPlaylist();
				// If the service already holds a non-empty list that matches ours, the service's
				// own instance is adopted so both sides share the current index and state. An
				// empty service list is replaced with ours. A different non-empty list is left
				// playing untouched.
				if( serviceList != null && serviceList.size() != 0 ) {
					if( playlist.matches( serviceList ) ) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if( adapter != null )
							adapter.setPlaylist( serviceList );
					}
				} else {
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				}
				// An explicit AutoPlayTrack wins over playFirstOnConnect; both flags are cleared
				// afterwards so a later reconnect does not start playback again.
				if( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if( playFirstOnConnect ) {
					playTrack( 0 );
					playFirstOnConnect = false;
				}
			}
			// Shuffle and repeat icons are redrawn from the stored preferences on every
			// connection, even when no playlist exists yet.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			// Only the flag is cleared; audioService keeps its last value until onDestroy, so the
			// null checks elsewhere do not catch a disconnected service.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the download cache service. Its connect handler picks the shared cache file,
	 * folds in entries from the screen's own older cache file, then reconciles the playlist
	 * against it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName name, IBinder binder ) {
			cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			// selectCache runs before mergeAndDeleteCache so the merged entries land in the shared
			// audio_cache.dat rather than in whatever cache was selected before.
			cacheService.selectCache( "audio_cache.dat" );
			cacheService.mergeAndDeleteCache( "Audio574425_cache.dat" );
			// CacheSyncTask returns without work while cacheService is null, so the first sync has
			// to wait for this connection.
			runCacheSync();
		}

		@Override
		public void onServiceDisconnected( ComponentName name ) {
			cacheBound = false;
			// Cleared together with cacheBound so nothing holds a loader tied to the lost
			// connection.
			cacheLoader = null;
		}
	};

	// Toggles the current time display on and off while playback is paused
	private Blinker blinker = new Blinker( new Runnable() {
		@Override
		public void run() {
			// The blinker may still tick after the views are gone; nothing happens until the view
			// is looked up again.
			if( currentTimeView != null ) {
				if( timeVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );
				// Each tick applies the current phase and flips it: with timeVisible true the view
				// is shown and the next tick hides it, giving a one-on, one-off cycle.
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current-time label once a second while the service plays. It stops
	 * rescheduling when playback stops, and it returns early once onStop clears seekBar or no
	 * service is known.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if( audioService == null )
				return;
			if( seekBar == null )
				return;
			int position = audioService.getPosition();
			// A position of -1 means the service has none; the bar is set to -1, which SeekBar
			// clamps to its minimum, and the label shows 0:00.
			if( position != -1 ) {
				seekBar.setProgress( position );
				setCurrentTime( TimeFormatter.format( position ) );
			} else {
				seekBar.setProgress( position );
				setCurrentTime( "0:00" );
			}
			// The repost goes through the seek bar's own queue, so it needs an attached seek bar
			// and ends as soon as isPlaying turns false.
			if( audioService.isPlaying() )
				seekBar.postDelayed( this, 1000L );
		}
	};

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key to decide whether the up
		// navigation has a parent screen.
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a resource array so the base activity can match them
		// against its navigation stack.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same string resource serves as the toolbar title set in onCreate.
		return getString( R.string.Audio574425_activity_title );
	}

	@Override
	protected void setContentView() {
		// Called by the base activity to install the layout before onCreate looks up views in it.
		setContentView( R.layout.audio_main );
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Kept in a field because onStart registers and onStop unregisters receivers on this same
		// manager.
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Audio574425_activity_title );

		// The controls are inflated into a ViewStub; if inflation yields no view, the stub is
		// hidden rather than left taking space.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if( stub != null ) {
			stub.setLayoutResource( R.layout.music_controls );
			// The inflated root keeps the id from its own layout instead of
			// having it overwritten.
			stub.setInflatedId( View.NO_ID );
			View v = stub.inflate();
			if( v == null )
				stub.setVisibility( View.GONE );
		}

		// Play and pause may already have been found by setPlayingState; they are only looked up
		// when still null. Each control is optional, so a layout without it simply gets no
		// listener.
		if( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if( playButton != null )
			playButton.setOnClickListener( this );
		if( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if( pauseButton != null )
			pauseButton.setOnClickListener( this );
		ImageButton btn = (ImageButton) findViewById( R.id.prev );
		if( btn != null )
			btn.setOnClickListener( this );
		btn = (ImageButton) findViewById( R.id.next );
		if( btn != null )
			btn.setOnClickListener( this );
		btn = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( btn != null )
			btn.setOnClickListener( this );
		btn = (ImageButton) findViewById( R.id.indicator_repeat );
		if( btn != null )
			btn.setOnClickListener( this );

		// Unlike the buttons, the RecyclerView is required: it is used without a null check here
		// and throughout the class.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		// Fixed size lets the list skip relayout of the RecyclerView itself when rows change,
		// which fits the frequent notifyDataSetChanged calls from the receivers.
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// Read only once per instance; the -1 guard keeps a value already set from being looked up
		// again.
		if( appLabelId == -1 )
			appLabelId = AppLabel.getLabelId( this );

		boolean showTrackInfo;
		// Restores the dialog, title and refresh state saved by onSaveInstanceState. A restored
		// pendingItem forces showTrackInfo, so the playlist load below uses a maximum age of 0
		// while an info fetch is being resumed.
		if( savedInstanceState != null ) {
			showTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if( pendingItem != null )
				showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			// The saved title is written back right away so the controls show it before the
			// service connects.
			if( statusText != null )
				setTrackTitle( statusText );
			refreshPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefresh = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		} else {
			showTrackInfo = false;
		}

		Intent startingIntent = getIntent();
		// A recreated screen has served AutoPlayTrack already.
		if( startingIntent != null && savedInstanceState == null ) {
			// -1 when the extra is absent, meaning nothing is auto-played on connection.
			autoPlayTrack = startingIntent.getIntExtra( "AutoPlayTrack", -1 );
			startingIntent.getBooleanExtra( "fromNotification", false );
		}
		// playFirstOnConnect starts cleared on every create, so only the AutoPlayTrack extra can
		// start playback automatically.
		playFirstOnConnect = false;
		// When the manager is already loading this playlist, a second load is not started; its
		// PLAYLIST_LOADED broadcast will deliver the list instead.
		if( !Audio574425_PlaylistManager.isLoading( this ) ) {
			// Decides from the track types and files arrays whether the list has to be expanded by
			// the playlist manager or can be built directly from resources.
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio574425_track_types, R.array.Audio574425_track_files );
			if( playlistExpandable ) {
				// needRefresh keeps the refresh item in the options menu for expandable lists
				// only.
				needRefresh = true;
				// One day is the maximum age passed to the playlist manager. 0 is
				// passed instead while the track-info dialog is showing or being restored.
				loadPlaylist( !showingTrackInfo && !showTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L );
			} else {
				// Static lists are built synchronously from four parallel resource arrays, with
				// modes taken from the stored preferences, and shown at once.
				Playlist.Builder builder = new Playlist.Builder( this );
				builder.name = "Audio574425/playlist_1014402_730153_574425";
				builder = builder.loadFromResources( this,
						R.array.Audio574425_track_files,
						R.array.Audio574425_track_titles,
						R.array.Audio574425_track_descriptions,
						R.array.Audio574425_track_types );
				builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				// The class name is used as the playlist id, the same value expandPlaylist sets
				// for the expanded list.
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start during a load, expandability is recomputed; after recreation the
			// saved values from the bundle are kept.
			if( savedInstanceState == null )
				needRefresh = playlistExpandable = Playlist.isExpandable( this, R.array.Audio574425_track_types, R.array.Audio574425_track_files );
			// A running expansion shows the refresh spinner, deferred through refreshPending if
			// the menu does not exist yet.
			if( Audio574425_PlaylistManager.isExpanding( this ) )
				showRefreshItem();
		}
		// Hardware volume keys adjust the music stream while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		AdLoader.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// The display rotation is recorded once at creation.
		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if( display != null )
			displayRotation = display.getRotation();

		// -1 tells applyThemeColors to derive the colours from the toolbar theme, since no swatch
		// is known yet.
		applyThemeColors( -1 );
	}

	/**
	 * Tints the controls. A textColor of -1 takes the active colour from the toolbar theme's
	 * control colour; any other value is used directly. With -1 and no toolbar theme, activeColor
	 * keeps its previous value, initially 0xdfffffff.
	 */
	private void applyThemeColors( int textColor ) {
		if( textColor == -1 ) {
			int themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
			if( themeId != 0 )
				activeColor = ThemeUtils.getControlColor( ThemeUtils.createThemedContext( this, themeId ) );
		} else
			activeColor = textColor;

		// inactiveColor starts equal to activeColor and is only changed when the toolbar theme can
		// derive a dimmer variant from it.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
		if( themeId != 0 )
			inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.createThemedContext( this, themeId ), activeColor );

		ImageView playView = (ImageView) findViewById( R.id.play );
		if( playView != null )
			playView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		ImageView pauseView = (ImageView) findViewById( R.id.pause );
		if( pauseView != null )
			pauseView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		TextView textView = (TextView) findViewById( R.id.track_title );
		if( textView != null )
			textView.setTextColor( activeColor );
		textView = (TextView) findViewById( R.id.time_current );
		if( textView != null )
			textView.setTextColor( activeColor );
		ImageView prevButton = (ImageView) findViewById( R.id.prev );
		if( prevButton != null )
			prevButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		ImageView nextButton = (ImageView) findViewById( R.id.next );
		if( nextButton != null )
			nextButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch them to the active tint when their mode is on.
		ImageView shuffleButton = (ImageView) findViewById( R.id.indicator_shuffle );
		if( shuffleButton != null )
			shuffleButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
		if( repeatButton != null )
			repeatButton.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		textView = (TextView) findViewById( R.id.time_total );
		if( textView != null )
			textView.setTextColor( activeColor );
	}

	@Override
	protected void onToolbarSwatchReady( int bgColor, int textColor ) {
		// A bgColor of -1 means the swatch carries no background, so the controls keep their
		// current one; the text colour is applied either way, with -1 there meaning use the theme.
		if( bgColor != -1 ) {
			controlsBackground = bgColor;
			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if( controls != null )
				controls.setBackgroundColor( controlsBackground );
		}
		applyThemeColors( textColor );
	}

	private static String getEventKey() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Player type is reread from preferences on each start, so a change made on another screen
		// takes effect when returning here.
		playerType = PodcastPreferences.getPlayerType( this );

		// The player bind is skipped while one is connected or already requested; playTrack can
		// also set bindRequested when it binds on its own.
		if( !serviceBound && !bindRequested ) {
			bindRequested = true;
			// Start the service and bind to it
			Intent playerIntent = new Intent( "com.velviren.japanmusic.jpop.animemusik.offline.audio.action.START", null, this, AudioService.class );
			// Player type 0 is sent with the start action, the same value the play button and
			// download-then-play intents send.
			playerIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE", 0 );
			bindService( playerIntent, playerConnection, Context.BIND_AUTO_CREATE );
		}
		// The cache service is bound on every start without a guard because onStop always unbinds
		// it.
		bindService( new Intent( "com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

		// Each receiver is registered only when the field is null; onStop nulls them after
		// unregistering, so each start registers exactly one of each.
		if( audioServiceReceiver == null ) {
			IntentFilter audioServiceFilter = new IntentFilter( "com.velviren.japanmusic.jpop.animemusik.offline.broadcast.STATE_CHANGED" );
			audioServiceFilter.addAction( "com.velviren.japanmusic.jpop.animemusik.offline.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			audioServiceFilter.addAction( "com.velviren.japanmusic.jpop.animemusik.offline.broadcast.POSITION_CHANGED" );
			audioServiceFilter.addAction( "com.velviren.japanmusic.jpop.animemusik.offline.broadcast.TRACK_CHANGED" );
			audioServiceFilter.addAction( "com.velviren.japanmusic.jpop.animemusik.offline.broadcast.ERROR" );
			audioServiceFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
				localBroadcastManager.registerReceiver( audioServiceReceiver, audioServiceFilter );
		}
		if( ringtoneReceiver == null ) {
			IntentFilter ringtoneFilter = new IntentFilter( "com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.RINGTONE_SET" );
			ringtoneFilter.addAction( "com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.ERROR" );
			ringtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null )
				localBroadcastManager.registerReceiver( ringtoneReceiver, ringtoneFilter );
		}
		if( playlistReceiver == null ) {
			IntentFilter playlistFilter = new IntentFilter( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistFilter.addAction( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistFilter.addAction( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistFilter.addAction( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistFilter.addAction( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.broadcast.ERROR" );
			playlistFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null )
				localBroadcastManager.registerReceiver( playlistReceiver, playlistFilter );
		}
		if( cacheServiceReceiver == null ) {
			IntentFilter cacheFilter = new IntentFilter( "com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.STATUS_CHANGE" );
			cacheFilter.addAction( "com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.DELETED" );
			cacheFilter.addAction( "com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.LOADED" );
			cacheFilter.addCategory( Intent.CATEGORY_DEFAULT );
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver( cacheServiceReceiver, cacheFilter );
		}
		// Draws the controls from whatever service reference is still held; onServiceConnected
		// redraws them once the bind completes.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		// onRestart runs only when coming back from stopped, not on first start, so the playlist
		// is re-checked only after the user has been away.
		super.onRestart();
		// Refresh the playlist if it may have changed while we were away
		if( playlistExpandable ) {
			AdLoader.refresh();
			// EXPANDED means an expansion finished while the screen was stopped and its broadcast
			// went unheard, so expansion is run again; SAVED means the saved file can be reloaded,
			// accepting files up to one day old.
			PlaylistStatus status = Audio574425_PlaylistManager.getStatus( this );
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if( status == PlaylistStatus.SAVED )
				loadPlaylist( DateUtils.DAY_IN_MILLIS );
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The list position and playback state are saved on every pause so refreshAdapter can
		// scroll back to the same row later.
		savePlaybackState();
		activityRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Re-requests the content ad once the base class signals that delayed ad loading may
		// proceed.
		AdLoader.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Expandable lists are saved on stop unless the manager is already saving one, which
		// avoids overlapping saves of the same file.
		if( playlistExpandable && !Audio574425_PlaylistManager.isSaving( this ) )
			savePlaylist();
		// The sync task is cancelled before the cache service is unbound and cleared, because its
		// background loop reads cacheService.
		if( cacheTask != null ) {
			cacheTask.cancel( true );
			cacheTask = null;
		}
		// Unbound unconditionally because onStart binds the cache service on every start.
		unbindService( cacheConnection );
		cacheService = null;
		// Unbinds when connected or still pending; bindRequested alone covers a bind that was
		// requested but never connected.
		if( serviceBound || bindRequested ) {
			unbindService( playerConnection );
			serviceBound = false;
			bindRequested = false;
		}
		// All four receivers are unregistered here, so no broadcast reaches this screen while it
		// is stopped.
		if( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}
		if( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}
		if( cacheServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( cacheServiceReceiver );
			cacheServiceReceiver = null;
		}
		// Nulling titleView makes setTrackTitle look it up again. Nulling seekBar stops
		// progressUpdater. The blink stops too; onServiceConnected starts it again.
		stopTimeBlink();
		titleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears refreshPending; onRestart or the restored menu
		// shows it again if an expansion is still running.
		hideRefreshItem();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled so its listener does not reach a destroyed activity;
		// pendingItem is cleared for the same reason.
		if( trackInfoTask != null ) {
			trackInfoTask.cancel( true );
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being carried over a configuration change; onPause clears the
		// mark again.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		// Only a non-null item is stored; onCreate reads a missing key as null and then does not
		// resume the fetch.
		if( pendingItem != null )
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read from the live view only while dialog 2 is shown; otherwise the
		// last stored trackInfoScrollY is not written under that key, and onCreate falls back to
		// 0.
		if( showingTrackInfo && trackInfoView != null ) {
			View v = trackInfoView.findViewById( R.id.scrollview );
			if( v != null ) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", refreshPending );
		outState.putBoolean( "NeedRefreshAction", needRefresh );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	/**
	 * Starts the playlist manager expanding the playlist from the resource arrays. The manager
	 * receives an empty playlist carrying the name, modes and id through setCurrentPlaylist, is
	 * told to save the result after expanding, and the refresh spinner stays up until
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574425_PlaylistManager.class );
		Playlist.Builder builder = new Playlist.Builder( this );
		builder.name = "Audio574425/playlist_1014402_730153_574425";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		// The playlist template is handed over statically before the service starts, rather than
		// in the intent.
		Audio574425_PlaylistManager.setCurrentPlaylist( builder.build() );
		expandIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574425_track_files );
		expandIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574425_track_titles );
		expandIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574425_track_descriptions );
		expandIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574425_track_types );
		expandIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME", "Audio574425_playlist.json" );
		// Saving after expansion is why the PLAYLIST_EXPANDED handler does not call savePlaylist
		// itself.
		expandIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( expandIntent );
		showRefreshItem();
	}

	private void refreshAdapter() {
		// Creates the adapter the first time and later only swaps the playlist into it, scrolls
		// back to the saved row, then applies pending auto-play once both a playlist and a service
		// are present.
		if( recyclerView == null ) return;
		if( recyclerView.getAdapter() == null )
			recyclerView.setAdapter( new AudioListAdapter( this, this, this,
				playlist, R.layout.audio_list_row_audio574425 ) );
		else {
			// Pass the data to the adapter so it can update itself
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if( adapter != null )
				adapter.setPlaylist( playlist );
		}
		SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
		if( preferences != null ) {
			// listIndex is the first fully visible row stored by savePlaybackState, 0 when nothing
			// was saved.
			int index = preferences.getInt( "listIndex", 0 );
			if( layoutManager != null )
				layoutManager.scrollToPosition( index );
		}
		if( playlist == null || audioService == null )
			return;
		// Playback starts only when the service is stopped, or paused on a different list; the
		// test reads isStopped() || (isPaused() && !sameList). For example, a service paused on
		// this same list is left paused, yet autoPlayTrack is still cleared so it is not retried.
		if( autoPlayTrack >= 0 ) {
			boolean sameList = playlist.matches( audioService.getPlaylist() );
			if( audioService.isStopped() || audioService.isPaused() && !sameList )
				playTrack( autoPlayTrack );
			autoPlayTrack = -1;
		} else {
			// Without a pending auto-play and without playFirstOnConnect there is nothing to
			// start, so the method ends here and playFirstOnConnect stays as it was.
			if( !playFirstOnConnect )
				return;
			boolean sameList = playlist.matches( audioService.getPlaylist() );
			if( audioService.isStopped() || audioService.isPaused() && !sameList )
				playTrack( 0 );
		}
		playFirstOnConnect = false;
	}

	@Override
	public final void onTrackClicked( int position ) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if( position < 0 ) return;
		playTrack( position );
		getEventKey();
		getActivityTitleForAnalytics();
	}

	private void playTrack( int which ) {
		// The playlist's current index is moved even when the method then returns early because
		// the adapter has no item there or no service is known.
		if( playlist != null )
			playlist.setCurrentIndex( which );
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if( adapter != null )
			item = adapter.getItem( which );
		if( item == null || audioService == null ) return;

		// The service is given this screen's list before the play intent, so TRACK_INDEX is
		// resolved against it.
		audioService.setPlaylist( playlist );
		audioService.startIndex = 0;
		audioService.setAutoPlay( false );
		Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
		intent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.TRACK_INDEX", which );
		startService( intent );
		// Clearing titleView makes the next setTrackTitle look the view up again.
		titleView = null;
		// While not bound, the same play intent is used to bind and the method returns;
		// onServiceConnected then redraws the controls.
		if( !serviceBound ) {
			bindRequested = true;
			bindService( intent, playerConnection, Context.BIND_AUTO_CREATE );
			return;
		}
		updatePlayerUi();
	}

	private SharedPreferences getPrefs() {
		// Shuffle and repeat modes live in this named preferences file, while the list position
		// and playback state go to the activity's own preferences through getPreferences.
		return getSharedPreferences( "com.velviren.japanmusic.jpop.animemusik.offline.AudioActivity", Context.MODE_PRIVATE );
	}

	private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastText ) {
		// The mode is applied to the service, to this playlist, to the icon and to preferences in
		// turn, so each reads the same value. commit writes synchronously, so getRepeatMode sees
		// the new mode at once.
		if( audioService != null )
			audioService.setRepeatMode( repeatMode );
		if( playlist != null )
			playlist.repeatMode = repeatMode;
		updateRepeatIcon( repeatMode );
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		// Menu selections pass null and show no toast; the repeat button passes a message.
		if( toastText != null && toastText.length() > 0 )
			showToast( toastText );
	}

	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastText ) {
		// Turning shuffle on reshuffles this playlist each time, even if it was already shuffled.
		if( playlist != null ) {
			playlist.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}
		Playlist serviceList = audioService == null ? null : audioService.getPlaylist();
		if( serviceList != null ) {
			serviceList.shuffleMode = shuffleMode;
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
				// The service's list is shuffled separately only when isIdentical returns false
				// for it against ours; with no local playlist it is always shuffled.
				boolean resync = playlist == null ? true : !serviceList.isIdentical( playlist );
				if( resync )
					serviceList.shuffle();
			}
		}
		updateShuffleIcon( shuffleMode );
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				editor.commit();
			}
		}
		if( toastText != null && toastText.length() > 0 )
			showToast( toastText );
	}

	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf never returns null; it throws for a stored name that no constant matches. The
		// fallback chain below therefore runs only when no preferences object is available, and
		// then ends at OFF.
		Playlist.RepeatMode repeatMode = null;
		if( prefs != null )
			repeatMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		if( repeatMode == null ) {
			if( playlist != null )
				repeatMode = playlist.repeatMode;
			else if( audioService != null )
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		// Same rule as getRepeatMode: preferences win, SEQUENTIAL is the stored default, and the
		// fallbacks apply only without preferences.
		Playlist.ShuffleMode shuffleMode = null;
		if( prefs != null )
			shuffleMode = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		if( shuffleMode == null ) {
			if( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaybackState() {
		if( layoutManager != null ) {
			// NO_POSITION, for example with an empty list, is stored as row 0.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( listPosition == RecyclerView.NO_POSITION )
				listPosition = 0;

			SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
			if( preferences != null ) {
				SharedPreferences.Editor editor = preferences.edit();
				if( editor != null ) {
					editor.putInt( "listIndex", listPosition );
					// Playback state and current index are stored only when a playlist exists; the
					// list position is stored regardless.
					if( playlist != null ) {
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );
		MenuItem mi;
		// When the share action is enabled it is pinned to the toolbar with the share icon;
		// otherwise the item is removed from the menu entirely.
		if( shareActionEnabled ) {
			mi = menu.findItem( R.id.share );
			if( mi != null ) {
				mi.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( mi != null ) {
					mi.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					mi.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}
		// The refresh item is kept only for expandable playlists. If an expansion started before
		// the menu existed, refreshPending asks for it to be expanded now that the item is known.
		if( needRefresh ) {
			refreshItem = menu.findItem( R.id.refresh );
			if( refreshPending )
				showRefreshItem();
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}
		// Calls the base class's three-argument variant with the inflater, leaving further menu
		// setup to it.
		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		// Checks the submenu entries that match the stored modes each time the menu opens, so they
		// follow changes made with the toolbar buttons.
		MenuItem modeItem = menu.findItem( R.id.shuffle_mode );
		if( modeItem != null ) {
			SubMenu submenu = modeItem.getSubMenu();
			if( submenu != null ) {
				MenuItem item = submenu.findItem( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on );
				if( item != null )
					item.setChecked( true );
			}
		}
		modeItem = menu.findItem( R.id.repeat_mode );
		if( modeItem != null ) {
			SubMenu submenu = modeItem.getSubMenu();
			if( submenu != null ) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any other mode fall back to the repeat-off entry.
				int repeatId = R.id.repeat_mode_off;
				switch( repeatMode ) {
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = submenu.findItem( repeatId );
				if( item != null )
					item.setChecked( true );
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		Intent intent = null;
		boolean handled = false;
		String s;
		switch( item.getItemId() ) {
			// This entry only shows the no_current_track message; it does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			case R.id.refresh:
			{
				// The list position is saved before the expansion replaces the playlist, so
				// refreshAdapter can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The repeat entries count as handled only once a playlist exists; before that the
			// selection falls through to the base class and nothing changes.
			case R.id.repeat_mode_all:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;
			case R.id.share:
			{
				s = "";
				// Share text comes from the service whenever it has a current track, even when
				// that track belongs to another playlist. For example, now-playing text "X" with a
				// remote item at uri "u" gives listening_to("X") followed by " u".
				if( audioService != null && audioService.hasCurrentTrack() ) {
					String title = audioService.getNowPlayingText();
					if( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
						s = getString( R.string.listening_to, title );
					AudioItem currentItem = audioService.getCurrentItem();
					if( currentItem != null && currentItem.isRemote() ) {
						if( s.length() > 0 )
							s += " ";
						s += currentItem.uri;
					}
				} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					s = describeTrack( playlist.getCurrentItem() );
				}
				if( s.length() == 0 )
					s = getString( R.string.listening_to, AppLabel.getLabel( this, appLabelId ) );
				intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_TEXT, s );
				startActivity( intent );
				handled = true;
				break;
			}
			// The shuffle entries leave handled false, so super.onOptionsItemSelected still runs
			// after the mode change.
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			case R.id.stop:
				// The stop intent is only sent when a service is known, yet the item counts as
				// handled either way.
				if( audioService != null ) {
					intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected( item );
	}

	private boolean isPlayingThisPlaylist() {
		// Shared test for whether the service is playing this screen's playlist; matches decides
		// it, so an equivalent list counts, not only the same object.
		return audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() );
	}

	@Override
	public final void onCreateTrackContextMenu( ContextMenu contextMenu, int which ) {
		if( playlist != null && playlist.isValidIndex( which ) ) {
			AudioItem track = playlist.getItem( which );
			if( track != null ) {
				contextMenu.setHeaderTitle( track.title );
				contextMenu.add( 6, which, Menu.NONE, R.string.audio_context_menu_track_info );
			} else
				contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
			// The ringtone entry also requires telephony; notification and alarm sounds need only
			// their flags.
			if( ringtoneMenuEnabled && isPhoneCapable() )
				contextMenu.add( 1, which, Menu.NONE, R.string.audio_context_menu_ringtone );
			if( notificationMenuEnabled )
				contextMenu.add( 2, which, Menu.NONE, R.string.audio_context_menu_notification_sound );
			if( alarmMenuEnabled )
				contextMenu.add( 3, which, Menu.NONE, R.string.audio_context_menu_alarm_sound );
			if( shareMenuEnabled )
				contextMenu.add( 4, which, Menu.NONE, R.string.audio_context_menu_share );
			// Without a bound cache service or a track, CacheItem.empty() is used, whose pinned
			// and status fields keep the download entries below hidden.
			CacheItem entry = cacheService != null && track != null ? cacheService.getCacheItem( track.uri ) : CacheItem.empty();
			boolean downloading = entry.status == CacheItem.DownloadStatus.QUEUED || entry.status == CacheItem.DownloadStatus.DOWNLOADING;
			// Download entries are offered only for downloadable non-live tracks that are neither
			// kept on disk (pinned) nor already queued or downloading.
			if( track != null && track.isDownloadable() && !track.source.isLive() && !entry.pinned && !downloading ) {
				contextMenu.add( 11, which, Menu.NONE, R.string.audio_context_menu_start_download );
				contextMenu.add( 12, which, Menu.NONE, R.string.audio_context_menu_download );
			}
			if( downloading )
				contextMenu.add( 13, which, Menu.NONE, R.string.audio_context_menu_cancel_download );
			if( entry.pinned )
				contextMenu.add( 19, which, Menu.NONE, R.string.audio_context_menu_remove_download );
			// A row is current only when the service plays this playlist and that index is its
			// current one; only then do pause, stop and rewind appear, and play now is replaced by
			// pause while playing.
			boolean current = audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( which );
			if( !(current && audioService.isPlaying()) )
				contextMenu.add( 15, which, Menu.NONE, R.string.audio_context_menu_play_now );
			if( current && audioService.isPlaying() )
				contextMenu.add( 16, which, Menu.NONE, R.string.audio_context_menu_pause );
			if( current ) {
				contextMenu.add( 17, which, Menu.NONE, R.string.audio_context_menu_stop );
				contextMenu.add( 18, which, Menu.NONE, R.string.audio_context_menu_rewind );
			}
		}
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		// The item id is the track index set in onCreateTrackContextMenu; -1 means the item did
		// not come from that menu.
		int which = item.getItemId();
		if( which == -1 )
			return super.onContextItemSelected( item );
		Intent intent = null;
		switch( item.getGroupId() ) {
		// For the three sound groups, write-settings access is required first; without it
		// requestWriteSettings asks for it, and onActivityResult continues into the storage check
		// once it is granted.
		case 1:
			if( ringtoneMenuEnabled ) {
				if( canWriteSettings() )
					requestStoragePermission( 1, which );
				else
					requestWriteSettings( 1, which );
			}
			break;
		case 2:
			if( notificationMenuEnabled ) {
				if( canWriteSettings() )
					requestStoragePermission( 2, which );
				else
					requestWriteSettings( 2, which );
			}
			break;
		case 3:
			if( alarmMenuEnabled ) {
				if( canWriteSettings() )
					requestStoragePermission( 3, which );
				else
					requestWriteSettings( 3, which );
			}
			break;
		case 4:
			// Shares a description of the selected track; if the description is empty, the app
			// label is used instead.
			if( shareMenuEnabled ) {
				if( playlist != null ) {
					AudioItem selectedItem = playlist.getItem( which );
					if( selectedItem != null ) {
						String s = describeTrack( selectedItem );
						if( s.length() == 0 )
							s = getString( R.string.listening_to, AppLabel.getLabel( this, appLabelId ) );
						intent = new Intent( Intent.ACTION_SEND );
						intent.setType( "text/plain" );
						intent.putExtra( Intent.EXTRA_TEXT, s );
					}
					else
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				} else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				if( intent != null )
					startActivity( intent );
			}
			break;
		case 6:
			// Showing dialog 3 triggers onPrepareDialog, which starts the metadata fetch for
			// pendingItem.
			if( playlist != null ) {
				AudioItem selectedItem = playlist.getItem( which );
				if( selectedItem != null ) {
					selectedItem.source.isLive();
					pendingItem = selectedItem;
					showDialog( 3 );
				}
			}
			break;
		case 11:
			if( playlist != null ) {
				AudioItem selectedItem = playlist.getItem( which );
				if( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive() ) {
					// Two distinct request codes are drawn so the play and load PendingIntents
					// below do not share an identity.
					int playRequestCode = RequestCodeGenerator.next();
					// The play request below loads this list from its file when the service holds
					// another list, so the file is written first.
					savePlaylist();
					Playlist currentList = playlist;
					String title = selectedItem.title;
					Intent playIntent = new Intent( "com.velviren.japanmusic.jpop.animemusik.offline.audio.action.PLAY", null, this, AudioService.class );
					playIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.TRACK_INDEX", which );
					playIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE", 0 );
					if( currentList != null )
						playIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYLIST_ID", currentList.id );
					// The service also gets the manager's action prefix and a PendingIntent that
					// reloads this playlist from Audio574425_playlist.json, so it can rebuild the
					// list when it starts playing.
					playIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio574425_PlaylistManager.getActionPrefix() );
					if( title != null && !title.isEmpty() )
						playIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.TITLE", title );
					Intent loadIntent = Audio574425_PlaylistManager.createLoadIntent( this, "Audio574425_playlist.json" );
					playIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodeGenerator.next(), loadIntent, 0 ) );
					PendingIntent pendingIntent = PendingIntent.getService( this, playRequestCode, playIntent, 0 );
					// With a bound cache service the download is queued directly; otherwise an
					// intent starts the cache service with the same uri and the autoplay
					// PendingIntent.
					if( pendingIntent != null ) {
						if( cacheService != null )
							cacheService.enqueueDownload( selectedItem.uri, false, true, pendingIntent );
						else {
							Intent downloadIntent = new Intent( "com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
							downloadIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", selectedItem.uri );
							downloadIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY", true );
							downloadIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY_INTENT", pendingIntent );
							startService( downloadIntent );
						}
						getEventKey();
						getActivityTitleForAnalytics();
					} else
						Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
				}
			}
			break;
		case 12:
			if( playlist != null ) {
				AudioItem selectedItem = playlist.getItem( which );
				if( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive() ) {
					// Downloads without playing; falls back to a DOWNLOAD intent with AUTOPLAY
					// false when the cache service is not bound.
					if( cacheService != null )
						cacheService.download( selectedItem.uri );
					else {
						Intent downloadIntent = new Intent( "com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
						downloadIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", selectedItem.uri );
						downloadIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY", false );
						startService( downloadIntent );
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the entry does nothing.
			if( playlist != null && cacheService != null ) {
				AudioItem selectedItem = playlist.getItem( which );
				if( selectedItem != null )
					cacheService.cancelDownload( selectedItem.uri );
			}
			break;
		// Groups 14 and 15 both play the selected track.
		case 14:
			playTrack( which );
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrack( which );
			getEventKey();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop are only sent when the row is the service's current track of this
			// playlist, the same condition under which the menu offers them.
			if( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( which ) ) {
				audioService.startIndex = 0;
				audioService.setAutoPlay( false );
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
			}
			break;
		case 17:
			if( audioService != null && playlist != null && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( which ) ) {
				audioService.startIndex = 0;
				audioService.setAutoPlay( false );
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
			break;
		case 18:
			// Rewind on the current track seeks the player to 0 and resets the cached progress; on
			// any other track only the cached progress is reset, and only when the cache service
			// is bound.
			if( audioService != null && playlist != null ) {
				boolean updateList = false;
				if( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( which ) ) {
					// Restart the current track from the beginning
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
					audioService.seekTo( 0 );
					if( cacheService != null )
						cacheService.setProgress( playlist.getUri( which ), 0 );
					updateList = true;
				} else if( cacheService != null ) {
					cacheService.setProgress( playlist.getUri( which ), 0 );
					updateList = true;
				}
				if( updateList ) {
					// Rows show cached progress, so the list is redrawn after resetting it.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			if( playlist != null ) {
				AudioItem selectedItem = playlist.getItem( which );
				if( selectedItem != null ) {
					// Removes the downloaded file for the track, through the bound service or a
					// DELETE intent.
					if( cacheService != null )
						cacheService.deleteCachedFile( selectedItem.uri );
					else {
						Intent deleteIntent = new Intent( "com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
						deleteIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", selectedItem.uri );
						startService( deleteIntent );
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected( item );
		}
		return true;
	}

	private void requestStoragePermission( int requestCode, int which ) {
		// The request and track are stored first, because a permission prompt answers later in
		// onRequestPermissionsResult and needs them to continue.
		this.requestCode = requestCode;
		this.pendingTrackIndex = which;
		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
			// When the system advises a rationale, the app's dialog is shown first and the
			// permission request is made only from its OK button; cancel or dismissal clears the
			// pending request.
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showPermissionDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dlg, int buttonPressed ) {
						switch( buttonPressed ) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the field rather than the parameter, since the click arrives
							// later.
							ActivityCompat.requestPermissions( Audio574425.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio574425.this.requestCode );
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio574425.this.requestCode = -1;
							Audio574425.this.pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dlg ) {
						Audio574425.this.requestCode = -1;
						Audio574425.this.pendingTrackIndex = -1;
					}
				} );
				return;
			}
			ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
			return;
		}
		// With the permission already granted, the sound is set at once and the pending request is
		// cleared, so the 1, 2, 3 codes map to ringtone, notification and alarm.
		switch( requestCode ) {
		case 1:
			setTrackAsSound( which, RingtoneManager.TYPE_RINGTONE );
			break;
		case 2:
			setTrackAsSound( which, RingtoneManager.TYPE_NOTIFICATION );
			break;
		case 3:
			setTrackAsSound( which, RingtoneManager.TYPE_ALARM );
			break;
		default:
			break;
		}
		this.requestCode = -1;
		this.pendingTrackIndex = -1;
	}

	private void showPermissionDialog( String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
		// One listener serves both buttons; it tells them apart by the button constant it
		// receives.
		new android.support.v7.app.AlertDialog.Builder( this )
			.setMessage( rationale )
			.setPositiveButton( android.R.string.ok, listener )
			.setNegativeButton( android.R.string.cancel, listener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		// Request codes 1 to 3 match those stored by requestStoragePermission; a grant applies the
		// sound to pendingTrackIndex, and any other code goes to the base class.
		switch( requestCode ) {
		case 1:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
			break;
		case 2:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
			break;
		case 3:
			if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				setTrackAsSound( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
			break;
		default:
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
			break;
		}
		// The pending request is cleared after every result, granted or denied, including those
		// handled by the base class.
		this.requestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request WRITE_SETTINGS permission
	 */
	private void requestWriteSettings( int requestCode, int which ) {
		// Stored before the dialog so onActivityResult can resume with the same sound type and
		// track.
		this.requestCode = requestCode;
		this.pendingTrackIndex = which;
		showPermissionDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dlg, int buttonPressed ) {
				switch( buttonPressed ) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent i = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
					i.setData( Uri.parse( "package:com.velviren.japanmusic.jpop.animemusik.offline" ) );
					// Request code 50 is what onActivityResult checks when the user returns from
					// the system settings screen.
					startActivityForResult( i, 50 );
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Audio574425.this.requestCode = -1;
					Audio574425.this.pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dlg ) {
				Audio574425.this.requestCode = -1;
				Audio574425.this.pendingTrackIndex = -1;
			}
		} );
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from Android M; below it the permission is granted
		// at install, so true is returned.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite( this );
		} else {
			return true;
		}
	}

	void onTrackMetadataLoaded( final AudioItem item, final TrackMetadata metadata ) {
		// Task state is cleared before the dialog swap is posted, so a cancel of dialog 3 in
		// between finds no task to cancel.
		trackInfoTask = null;
		pendingItem = null;
		if( handler != null ) {
			// The dialog swap is posted to the handler because managed dialogs must be changed on
			// its thread, whichever thread the loader listener calls from.
			handler.post( new Runnable() {
				@Override
				public void run() {
					// Closes progress dialog 3, fills the info fields, starts at the top of the
					// text and opens dialog 2.
					removeDialog( 3 );
					fillShoutcastInfo( item, metadata );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					hasNewHtml( item.uri );
				}
			});
		}
	}

	void clearTrackInfoState() {
		// Clears the fetch state without touching dialogs, for listeners that finish without
		// showing info.
		trackInfoTask = null;
		pendingItem = null;
	}

	void prepareTrackInfoDialog() {
		// Starts the next info dialog scrolled to the top.
		trackInfoScrollY = 0;
	}

	// onPrepareDialog( 2 ) puts the trackInfo fields into the view, so there is nothing to bind here.
	void refreshTrackInfoViews() {}

	private boolean hasNewHtml( String uri ) {
		// False for a null uri or one equal to lastBadHtml; a null lastBadHtml therefore lets any
		// non-null uri through.
		return uri != null && !uri.equals( lastBadHtml );
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;
		switch( id ) {
		case 2:
			trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
			dialog = new android.support.v7.app.AlertDialog.Builder( this )
				.setTitle( R.string.track_info_dialog_title )
				.setView( trackInfoView )
				.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dlg, int which ) {
						// Both closing paths clear showingTrackInfo so a recreated screen does not
						// reopen the dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dlg ) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog( this );
			dialog = progressDialog;
			progressDialog.setMessage( getString( R.string.getting_track_info ) );
			progressDialog.setIndeterminate( true );
			progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel( DialogInterface dlg ) {
					// Cancelling the progress dialog stops the fetch and removes the dialog so the
					// next show builds a fresh one; when no task exists the dialog only closes.
					if( trackInfoTask != null ) {
						trackInfoTask.cancel( true );
						trackInfoTask = null;
						pendingItem = null;
						removeDialog( 3 );
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog( id );
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		// Dialog 2 is filled from the trackInfo fields each time it is shown, but only while
		// showingTrackInfo is set.
		if( id == 2 ) {
			if( showingTrackInfo && trackInfoView != null ) {
				TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
				if( titleText != null ) {
					// An empty or missing title falls back to the track_has_no_title string.
					if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						titleText.setText( trackInfoTitle );
					else
						titleText.setText( getString( R.string.track_has_no_title ) );
				}
				showInfoSection( R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist );
				showInfoSection( R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum );
				showInfoSection( R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear );
				showInfoSection( R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast );
				View heading = trackInfoView.findViewById( R.id.description_heading );
				View line = trackInfoView.findViewById( R.id.description_line );
				TextView text = (TextView) trackInfoView.findViewById( R.id.description_text );
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if( heading != null )
						heading.setVisibility( View.VISIBLE );
					if( line != null )
						line.setVisibility( View.VISIBLE );
					if( text != null ) {
						text.setText( trackInfoDescription );
						text.setVisibility( View.VISIBLE );
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if( scrollView != null ) {
							// The scroll is restored in a post so it runs after the dialog has
							// laid out its text; scrolling earlier would be clamped to a zero
							// height.
							scrollView.post( new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							});
						}
					}
				} else {
					if( heading != null )
						heading.setVisibility( View.GONE );
					if( line != null )
						line.setVisibility( View.GONE );
					if( text != null )
						text.setVisibility( View.GONE );
				}
			}
		} else if( id == 3 ) {
			final AudioItem item = pendingItem;
			if( item != null ) {
				// Live streams use a Shoutcast metadata fetch unless hasNewHtml rejects the uri,
				// in which case AudioTrackInfoFallback is posted instead.
				if( item.source.isLive() ) {
					if( hasNewHtml( item.uri ) ) {
						pendingItem = item;
						ShoutcastInfoTask task = new ShoutcastInfoTask( new AudioTrackLoadListener( this, item ) );
						trackInfoTask = task;
						task.execute( new String[]{ item.uri } );
						return;
					}
					handler.post( new AudioTrackInfoFallback( this, item ) );
					return;
				}
				pendingItem = item;
				TrackInfoListener listener = new AudioTrackInfoListener( this, item );
				// Bundled assets are opened as file descriptors, prefixed by the playlist folder
				// when it is non-empty; for example, folder "music" and uri "a.mp3" open
				// "music/a.mp3".
				if( item.isAsset() ) {
					AssetTrackInfoTask task = new AssetTrackInfoTask( listener );
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist.folder;
						String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
						task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
						return;
					} catch( IOException e ) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if( handler != null ) {
							handler.post( new Runnable() {
								@Override
								public void run() {
									onTrackMetadataLoaded( item, TrackMetadata.empty() );
								}
							});
						}
						return;
					}
				}
				// Any other item is fetched remotely by its uri.
				RemoteTrackInfoTask task = new RemoteTrackInfoTask( listener );
				trackInfoTask = task;
				task.execute( new String[]{ item.uri } );
				return;
			}
			// With no pending item, for example after onDestroy cleared it, AudioTrackInfoFailure
			// is posted instead.
			if( handler != null ) {
				handler.post( new AudioTrackInfoFailure( this ) );
			}
		}
	}

	// Shows the heading, line and text of one track info section only when it has a value
	private void showInfoSection( int headingId, int lineId, int textId, String value ) {
		// Needs trackInfoView; onPrepareDialog only calls this after checking that it is non-null.
		View heading = trackInfoView.findViewById( headingId );
		View line = trackInfoView.findViewById( lineId );
		TextView text = (TextView) trackInfoView.findViewById( textId );
		if( value != null && value.length() > 0 ) {
			if( heading != null )
				heading.setVisibility( View.VISIBLE );
			if( line != null )
				line.setVisibility( View.VISIBLE );
			if( text != null ) {
				text.setText( value );
				text.setVisibility( View.VISIBLE );
			}
		} else {
			if( heading != null )
				heading.setVisibility( View.GONE );
			if( line != null )
				line.setVisibility( View.GONE );
			if( text != null )
				text.setVisibility( View.GONE );
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Returning from the write-settings screen with access granted continues the stored
		// request into the storage permission step; without access the pending request is dropped.
		if( requestCode == 50 ) {
			if( canWriteSettings() ) {
				if( this.requestCode != -1 && pendingTrackIndex != -1 )
					requestStoragePermission( this.requestCode, pendingTrackIndex );
			} else {
				this.requestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing telephony service is treated as phone-capable; only an explicit
		// PHONE_TYPE_NONE counts as no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setTrackAsSound( int which, int sound ) {
		// The system sound is copied through external storage, so an unmounted card stops the
		// request before any track checks.
		if( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( sound ) ), Toast.LENGTH_LONG ).show();
			return;
		}
		if( playlist != null ) {
			AudioItem track;
			if( playlist.isValidIndex( which ) )
				track = playlist.getItem( which );
			else
				track = null;
			if( track != null ) {
				// Live streams cannot be set as a sound, and a ringtone needs telephony; both
				// cases end with a message.
				if( track.source.isLive() ) {
					Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( sound ) ), Toast.LENGTH_LONG ).show();
					return;
				} else if( !isPhoneCapable() && sound == RingtoneManager.TYPE_RINGTONE ) {
					Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					return;
				}
				// SetRingtoneService does the work and answers through RINGTONE_SET or ERROR
				// broadcasts, which SetRingtoneReceiver receives.
				Intent i = new Intent( this, SetRingtoneService.class );
				i.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.AUDIO_ITEM", track );
				i.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
				i.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.RINGTONE_TYPE", sound );
				startService( i );
			} else {
				Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			}
		} else
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
	}

	private String getSoundTypeName( int sound ) {
		String name;
		// Only the three RingtoneManager types used in this class have names; any other value
		// throws.
		switch( sound ) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString( R.string.ringtone );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString( R.string.notification_sound );
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString( R.string.alarm_sound );
			break;
		default:
			throw new IllegalArgumentException( "Invalid type: " + sound );
		}
		return name;
	}

	/**
	 * Builds "title (artist, album, year) uri", listing only the parts that are present, and wraps
	 * the result in listening_to. For example, title "Song", artist "B" and album "A" with uri
	 * "song.mp3" give "Song (B, A) song.mp3". With no title only the uri is used, and with neither
	 * an empty string is wrapped.
	 */
	private String describeTrack( AudioItem audioItem ) {
		String s = "";
		if( audioItem != null ) {
			String title = audioItem.title;
			if( title != null && title.length() > 0 ) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if( hasAlbum || hasArtist || hasYear ) {
					String details = title + " (";
					if( hasArtist ) {
						details += artist;
						if( hasAlbum )
							details += ", " + album;
						if( hasYear )
							details += ", " + year;
					} else if( hasAlbum ) {
						details += album;
						if( hasYear )
							details += ", " + year;
					} else if( hasYear ) {
						details += year;
					}
					title = details + ")";
				}
				// The uri is appended only for items isRemote reports as remote; a local item
				// yields the bracketed title alone.
				if( audioItem.isRemote() )
					s = (title.length() > 0 ? title + " " : title) + audioItem.uri;
				else
					s = title;
			} else {
				// Without a title the uri alone is used; without either, listening_to wraps an
				// empty string.
				String uri = audioItem.uri;
				if( uri != null && uri.length() > 0 )
					s = audioItem.uri;
			}
		}
		return getString( R.string.listening_to, s );
	}

	@Override
	public void onClick( View view ) {
		if( view == null )
			return;
		int id = view.getId();
		Intent intent;
		// Play hands this playlist to the service and asks for its current index, or index 0 when
		// there is no playlist; nothing happens before a service is known.
		if( id == R.id.play ) {
			if( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.startIndex = 0;
				intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE", 0 );
				startService( intent );
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if( id == R.id.pause ) {
			if( audioService != null ) {
				intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if( id == R.id.stop ) {
			if( audioService != null ) {
				intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if( id == R.id.prev ) {
			// When the service plays this playlist it moves the track; otherwise only this list's
			// cursor moves and the rows redraw, without starting playback.
			if( isPlayingThisPlaylist() ) {
				intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( intent );
			} else {
				if( playlist != null ) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else if( id == R.id.next ) {
			if( isPlayingThisPlaylist() ) {
				intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			} else {
				if( playlist != null ) {
					playlist.next( Playlist.AdvanceCause.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				} else
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else if( id == R.id.indicator_shuffle ) {
			// The button toggles between SEQUENTIAL and SHUFFLE, judged by the stored mode rather
			// than the playlist's own field.
			if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			else
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
		} else if( id == R.id.indicator_repeat ) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each press steps the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
			// with a message naming the new mode.
			switch( repeatMode ) {
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
				break;
			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
				break;
			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
				break;
			default:
				break;
			}
		}
	}

	private void showRefreshItem() {
		// Expanding the refresh item's action view marks the running expansion; if the menu is not
		// built yet, refreshPending asks onCreateOptionsMenu to do it.
		if( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
			refreshPending = false;
		} else
			refreshPending = true;
	}

	private void hideRefreshItem() {
		// Clears refreshPending even when the item is missing, so a later menu build does not
		// expand it.
		if( refreshItem != null )
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
		refreshPending = false;
	}

	private void updatePlayerUi() {
		// The seek bar is looked up again on every call, which restores the reference onStop
		// cleared.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if( seekBar == null )
			return;
		// The controls come alive only while the service plays this playlist; any other state
		// falls through to the reset path below.
		if( audioService != null && isPlayingThisPlaylist() ) {
			seekBar.setEnabled( true );
			if( audioService.hasCurrentTrack() ) {
				seekBar.setMax( audioService.getDuration() );
				// The title is taken from the service only when no title view is cached, no text
				// is recorded, or the recorded text is no_track; otherwise the text already shown
				// is kept.
				if( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
					setTrackTitle( audioService.getNowPlayingText() );
				int position = audioService.getPosition();
				if( position != -1 ) {
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
				} else {
					seekBar.setProgress( 0 );
					setCurrentTime( "0:00" );
				}
				int duration = audioService.getDuration();
				if( duration != -1 )
					setTotalTime( TimeFormatter.format( duration ) );
				else
					setTotalTime( "0:00" );
				// The progress updater is started only while playing; it then reposts itself every
				// second.
				if( audioService.isPlaying() )
					seekBar.postDelayed( progressUpdater, 1000L );
			} else {
				seekBar.setProgress( 0 );
			}

			// User drags seek the service only while it plays this playlist, but the time label
			// follows the drag either way.
			seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged( SeekBar bar, int progress, boolean fromUser ) {
					if( fromUser && audioService != null ) {
						if( isPlayingThisPlaylist() )
							audioService.seekTo( progress );
						setCurrentTime( TimeFormatter.format( progress ) );
					}
				}

				@Override
				public void onStartTrackingTouch( SeekBar bar ) { }

				@Override
				public void onStopTrackingTouch( SeekBar bar ) { }
			});

			setPlayingState( audioService.isPlaying() );
			return;
		}
		// Reset path: the bar is disabled at 0, both times read 0:00, the title shows no_track,
		// the blink stops, and the rows redraw so none looks current.
		seekBar.setEnabled( false );
		seekBar.setProgress( 0 );
		setPlayingState( false );
		setCurrentTime( "0:00" );
		setTotalTime( "0:00" );
		setTrackTitle( getString( R.string.no_track ) );
		stopTimeBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if( adapter != null )
			adapter.notifyDataSetChanged();
	}

	private void loadPlaylist( long maxAgeMillis ) {
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, after which the
		// receiver starts an expansion. maxAgeMillis is sent with the request, and onCreate passes
		// 0 while track info is showing or being restored.
		Intent loadIntent = new Intent( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.action.LOAD", null, this, Audio574425_PlaylistManager.class );
		loadIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME", "Audio574425_playlist.json" );
		loadIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( loadIntent );
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.action.SAVE", null, this, Audio574425_PlaylistManager.class );
		saveIntent.putExtra( "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME", "Audio574425_playlist.json" );
		// The list to save is handed to the manager through setCurrentPlaylist, not through the
		// intent.
		Audio574425_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}

	private void setPlayingState( boolean playing ) {
		// The pause button shows only while playing this playlist; in every other case the play
		// button shows.
		boolean playingService = playing && isPlayingThisPlaylist();
		if( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if( playButton != null ) {
			if( playingService )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}
		if( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if( pauseButton != null ) {
			if( playingService )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode ) {
		ImageButton imageView = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( imageView != null ) {
			// Shuffle-on keeps the current drawable and only changes its tint; the other modes
			// reset the drawable and use the inactive tint.
			switch( shuffleMode ) {
			case SEQUENTIAL:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				break;
			case SHUFFLE:
				imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
				break;
			default:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
				imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}

	private void updateRepeatIcon( Playlist.RepeatMode repeatMode ) {
		ImageView imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if( imageView != null ) {
			switch( repeatMode ) {
			case OFF:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				break;
			// Repeat-one switches to its own drawable; repeat-all uses the plain drawable in the
			// active tint, and its second setColorFilter replaces the first.
			case ONE_TRACK:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
				imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				imageView.setColorFilter( ThemeUtils.getColor( this, R.attr.colorPrimary ) );
				imageView.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
				break;
			default:
				imageView.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
				imageView.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
				break;
			}
		}
	}

	private void showToast( String message ) {
		// Empty messages are ignored, which is how callers with no toast text stay silent.
		if( message != null && message.length() > 0 ) {
			if( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	private void setTotalTime( String text ) {
		// The time views are looked up lazily and kept in fields; the blinker and stopTimeBlink
		// rely on currentTimeView being set here.
		if( totalTimeView == null )
			totalTimeView = (TextView) findViewById( R.id.time_total );
		if( totalTimeView != null )
			totalTimeView.setText( text );
	}

	private void setCurrentTime( String text ) {
		if( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if( currentTimeView != null )
			currentTimeView.setText( text );
	}

	private void setTrackTitle( String text ) {
		// statusText is recorded before the view lookup, so the text is kept for saved state even
		// when the controls view is absent.
		statusText = text;
		if( titleView == null )
			titleView = (TextView) findViewById( R.id.track_title );
		if( titleView != null )
			titleView.setText( text );
	}

	private void stopTimeBlink() {
		// Visibility is forced back to visible because the blink may have stopped on its hidden
		// phase; nothing happens while currentTimeView is unknown.
		if( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void startTimeBlink() {
		if( blinker != null )
			blinker.start();
	}

	private boolean isCachedFilePresent( String filename ) {
		// Checks the file through the cache service's path mapping; with no bound service or an
		// empty name the file counts as absent.
		return cacheService != null && filename != null && filename.length() > 0 && new File( cacheService.getFilePath( filename ) ).exists();
	}

	/**
	 * Replaces a running cache sync with a new one. onStop cancels it.
	 */
	private void runCacheSync() {
		if( cacheTask != null )
			cacheTask.cancel( true );
		CacheSyncTask task = new CacheSyncTask();
		// The task reads all its state through this field, so it is set before execute.
		task.activity = this;
		task.execute();
		cacheTask = task;
	}

	private void fillShoutcastInfo( AudioItem item, TrackMetadata metadata ) {
		// Metadata is compared with TrackMetadata.empty() by reference, so an empty result takes
		// the plain-title branch.
		if( metadata != null && metadata != TrackMetadata.empty() ) {
			String lineEnd = System.getProperty( "line.separator" );
			// A live song title is placed below the item title with a blank line between; for item
			// "Radio" and song "Tune" the title reads "Radio", an empty line, then "Tune".
			if( metadata.getSongTitle().length() > 0 )
				trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			// Five status lines: online state, current and unique listeners, peak listeners,
			// maximum listeners and bitrate, each from a formatted string resource.
			trackInfoShoutcast = new StringBuilder()
				.append( getString( metadata.onlineFlag != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline ) )
				.append( lineEnd )
				.append( getString( R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners ) )
				.append( lineEnd )
				.append( getString( R.string.metadata_peak_listeners, metadata.peakListeners ) )
				.append( lineEnd )
				.append( getString( R.string.metadata_max_listeners, metadata.maxListeners ) )
				.append( lineEnd )
				.append( getString( R.string.metadata_bitrate, metadata.bitrate ) )
				.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared, so dialog 2 shows only the title, Shoutcast and
		// description sections for this item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void resetSeekBar() {
		// The seek bar is looked up only when not cached, then set to 0 along with the 0:00 label.
		if( seekBar == null )
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		if( seekBar != null )
			seekBar.setProgress( 0 );
		setCurrentTime( "0:00" );
	}

	// Carries the service's current track and playback state over to a newly loaded playlist
	private void syncServicePlaylist( Playlist newList ) {
		// If the service's list is not the object this screen held, the new list must match it, or
		// the method returns without handing the list over. The service's current index is kept
		// when it still points at the current item; otherwise the current item is looked up in the
		// new list by item, then by uri.
		if( audioService != null && newList != null ) {
			Playlist serviceList = audioService.getPlaylist();
			if( serviceList != null ) {
				Playlist.beginSync();
				if( !serviceList.matchesObject( playlist ) ) {
					if( !serviceList.matches( newList ) )
						return;
					int index = serviceList.getCurrentIndex();
					// For example, if the service's index is 3 but item 3 is no longer its current
					// item, the current item's position in newList is searched for instead; -1
					// leaves newList's own index unchanged.
					if( index == -1 || !AudioItem.isSameItem( serviceList.getItem( index ), audioService.getCurrentItem() ) ) {
						AudioItem current = audioService.getCurrentItem();
						if( current != null ) {
							index = newList.indexOf( current );
							if( index == -1 )
								index = newList.indexOfUri( current.uri );
						} else {
							index = -1;
						}
					}
					if( newList.isValidIndex( index ) )
						newList.setCurrentIndex( index );
				}
				// The playback state is copied whenever the service holds a list, so the rows of
				// the new list show the same playing or paused state.
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist( newList );
			audioService.startIndex = 0;
		}
	}

	private void updateModeIcons() {
		// Both icons follow the stored preferences, not the playlist's fields.
		updateShuffleIcon( getShuffleMode() );
		updateRepeatIcon( getRepeatMode() );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Leaving through the home button triggers nothing extra on this screen.
	 */
	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Registered for RINGTONE_SET and ERROR from SetRingtoneService; it only reads the action and
	 * changes nothing on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Ringtone results need no update of this screen
			intent.getAction();
		}
	}

	/**
	 * Receives updates from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// The actions are compared as full strings, the same ones registered in onStart.
			String action = intent.getAction();
			if( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// swap is decided before playlist is replaced: the service gets the new list later
				// only if it had none or its list matched the old one.
				boolean swap = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list is read from the manager's static slot rather than from the
				// broadcast.
				Playlist currentPlaylist = Audio574425_PlaylistManager.getCurrentPlaylist();
				if( currentPlaylist != null ) {
					playlist = currentPlaylist;
					// Modes stored in preferences overwrite those in the loaded file, so the
					// toolbar buttons stay authoritative.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshAdapter();
					updateModeIcons();
					// The list is saved straight after loading, so the file holds the modes and
					// state just applied.
					savePlaylist();
					if( swap ) {
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
					updatePlayerUi();
					// The controls are redrawn and the time blinks when the service is paused on
					// the freshly loaded list.
					if( audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
						startTimeBlink();
				}
				return;
			}
			if( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// When the saved list could not be loaded, it is expanded from the resource arrays
				// instead.
				expandPlaylist();
				return;
			}
			if( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				// Same steps as for a loaded list, without savePlaylist, since expandPlaylist
				// asked the manager to save after expanding; the spinner is hidden afterwards.
				boolean swap = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches( playlist ));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio574425_PlaylistManager.getCurrentPlaylist();
				if( currentPlaylist != null ) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist( playlist );
					refreshAdapter();
					updateModeIcons();
					if( swap ) {
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}
				hideRefreshItem();
				return;
			}
			if( "com.velviren.japanmusic.jpop.animemusik.offline.Audio574425.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// valueOf throws for a status name no constant matches. Saving and loading errors
				// are ignored here; an expansion error only hides the spinner.
				String statusString = intent.getStringExtra( "com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.STATUS" );
				if( statusString != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf( statusString );
					switch( status ) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Redraws the list when cache entries change. A freshly loaded cache is also synced with the files.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Every cache broadcast redraws the rows, since each row shows its cache state; only
			// LOADED also reruns the sync.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if( adapter != null )
				adapter.notifyDataSetChanged();
			if( "com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.LOADED".equals( intent.getAction() ) )
				runCacheSync();
		}
	}

	/**
	 * Receives updates from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			// Broadcasts are dropped while the service plays another playlist, so that list's
			// state does not leak into these controls.
			if( !isPlayingThisPlaylist() )
				return; // Don't update UI with info from a different playlist's service
			if( "com.velviren.japanmusic.jpop.animemusik.offline.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateString = intent.getStringExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.STATE" );
				intent.getIntExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE", 0 );
				// The state name is converted with valueOf, so the extra has to name a
				// PlaybackState constant.
				switch( AudioService.PlaybackState.valueOf( stateString ) ) {
				// Preparing shows the pause button at once and resets the progress to 0:00 before
				// the track starts.
				case Preparing:
					if( audioService != null )
						setTrackTitle( audioService.getNowPlayingText() );
					setPlayingState( true );
					stopTimeBlink();
					if( seekBar != null )
						seekBar.setProgress( 0 );
					setCurrentTime( "0:00" );
					break;
				// On stop, a shown track title is blanked; a title that is already no_track is
				// left as it is.
				case Stopped:
					resetSeekBar();
					setPlayingState( false );
					stopTimeBlink();
					if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						setTrackTitle( "" );
					break;
				// Playing redraws everything through updatePlayerUi, which also restarts the
				// once-a-second progress updates.
				case Playing:
					updatePlayerUi();
					setPlayingState( true );
					stopTimeBlink();
					break;
				// Paused shows the play button and makes the current time blink.
				case Paused:
					setPlayingState( false );
					startTimeBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
				// Each state change reruns the cache sync so the current row's PLAYING, STREAMING
				// or PAUSED status follows the player.
				runCacheSync();
				return;
			}
			if( "com.velviren.japanmusic.jpop.animemusik.offline.broadcast.POSITION_CHANGED".equals( action ) ) {
				if( seekBar != null ) {
					// The position extra defaults to 0 when absent.
					int position = intent.getIntExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( TimeFormatter.format( position ) );
				}
				return;
			}
			if( "com.velviren.japanmusic.jpop.animemusik.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String nowPlayingText = intent.getStringExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.NOW_PLAYING_TEXT" );
				// Empty or missing text shows no_track; non-empty text is blanked while the
				// service is stopped and a real title is still displayed.
				if( nowPlayingText != null && nowPlayingText.length() != 0 ) {
					if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
						nowPlayingText = "";
				} else {
					nowPlayingText = getString( R.string.no_track );
				}
				setTrackTitle( nowPlayingText );
				return;
			}
			if( "com.velviren.japanmusic.jpop.animemusik.offline.broadcast.ERROR".equals( action ) ) {
				String error = intent.getStringExtra( "com.velviren.japanmusic.jpop.animemusik.offline.extra.ERROR_MESSAGE" );
				// An error message from the service replaces the track title; a missing message
				// changes nothing.
				if( error != null )
					setTrackTitle( error );
			}
		}
	}

	/**
	 * Reconciles each track's cache entry with the files on disk and with the player's state in
	 * the background, then redraws the rows on the main thread if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

		Audio574425 activity;

		@Override
		protected void onPostExecute( Boolean changed ) {
			// Results of a cancelled run are dropped, and the rows are redrawn only when at least
			// one entry changed.
			if( !isCancelled() && changed && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected Boolean doInBackground( Object... args ) {
			boolean changed = false;
			// Nothing is checked until both a playlist and a bound cache service exist; the result
			// is then false.
			if( activity.playlist != null && activity.cacheService != null ) {
				boolean cacheEnabled = CachePreferences.isStorageAvailable();
				boolean autoDownload = CachePreferences.isAutoDownload();
				if( activity.audioService != null ) {
					// When the service plays another list, currentItem is AudioItem.empty() and
					// isCurrentPlaylist is false, so the current-track branch below never runs for
					// this list.
					boolean isCurrentPlaylist = activity.playlist.matches( activity.audioService.getPlaylist() );
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					// The loop checks isCancelled on every track so onStop or a newer runCacheSync
					// can end it early.
					for( int i = 0; i < size && !isCancelled(); i++ ) {
						AudioItem track = activity.playlist.getItem( i );
						if( track == null )
							continue;
						String uri = track.uri;
						boolean isCurrent = track.isSameTrack( currentItem );
						if( activity.cacheService.hasEntry( uri ) ) {
							CacheItem cacheItem = activity.cacheService.getCacheItem( uri );
							// A pinned entry whose file is missing, or whose storage is
							// unavailable, loses its pin.
							if( cacheItem.pinned ) {
								if( !(cacheEnabled && activity.isCachedFilePresent( cacheItem.filePath )) ) {
									activity.cacheService.setPinned( uri, false );
									changed = true;
								}
							} else if( cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED ) {
								if( cacheEnabled && activity.isCachedFilePresent( cacheItem.filePath ) )
									activity.cacheService.setPinned( uri, true );
								else
									activity.cacheService.setStatus( uri, CacheItem.DownloadStatus.NONE );
								changed = true;
							}
							// The status is read from the entry fetched before the updates above,
							// so a reset to NONE in this pass is not seen here.
							CacheItem.DownloadStatus status = cacheItem.status;
							// With auto-download on, queued entries for downloadable non-live
							// tracks are started now.
							if( autoDownload && status == CacheItem.DownloadStatus.QUEUED ) {
								if( track.isDownloadable() && !track.source.isLive() )
									activity.cacheService.download( track.uri );
							} else if( (status == CacheItem.DownloadStatus.PLAYING || status == CacheItem.DownloadStatus.STREAMING)
									&& (!isCurrentPlaylist || !isCurrent) ) {
								activity.cacheService.setStatus( uri, CacheItem.DownloadStatus.STOPPED );
								changed = true;
							}
						}
						// The service's current track gets STREAMING or PLAYING while it plays and
						// PAUSED while paused; in any other state it is skipped and does not count
						// as a change.
						if( isCurrentPlaylist && isCurrent ) {
							if( activity.audioService.isPlaying() ) {
								if( activity.audioService.isStreaming() )
									activity.cacheService.setStatus( uri, CacheItem.DownloadStatus.STREAMING );
								else
									activity.cacheService.setStatus( uri, CacheItem.DownloadStatus.PLAYING );
							} else {
								if( !activity.audioService.isPaused() )
									continue;
								activity.cacheService.setStatus( uri, CacheItem.DownloadStatus.PAUSED );
							}
							changed = true;
						}
					}
				} else {
					// Without a service only the pin reconciliation runs; play statuses are left
					// alone because there is no player state to compare with.
					int size = activity.playlist.size();
					for( int i = 0; i < size && !isCancelled(); i++ ) {
						AudioItem track = activity.playlist.getItem( i );
						if( track == null )
							continue;
						String uri = track.uri;
						if( activity.cacheService.hasEntry( uri ) ) {
							CacheItem cacheItem = activity.cacheService.getCacheItem( uri );
							if( cacheItem.pinned ) {
								// A pinned entry with its file present needs no change and is
								// skipped, so changed is set only for real updates.
								if( cacheEnabled && activity.isCachedFilePresent( cacheItem.filePath ) )
									continue;
								activity.cacheService.setPinned( uri, false );
							} else {
								if( cacheItem.status != CacheItem.DownloadStatus.DOWNLOADED )
									continue;
								if( cacheEnabled && activity.isCachedFilePresent( cacheItem.filePath ) )
									activity.cacheService.setPinned( uri, true );
								else
									activity.cacheService.setStatus( uri, CacheItem.DownloadStatus.NONE );
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		/**
		 * A cancelled task does nothing afterwards; in particular it does not redraw the rows.
		 */
		@Override
		protected void onCancelled() {}
	}
}
