/*
 * Lists a playlist of audio tracks and controls their playback through a bound AudioService, while
 * a bound AudioCacheService keeps per-track download and playback state. The playlist comes from
 * resource arrays or from Audio574418_PlaylistManager, whose load, expand and save requests are
 * answered by local broadcasts. It is kept in activePlaylist, which the service receives when
 * tracks play. onStart binds both services and registers four receivers, and onStop undoes this.
 * Player broadcasts update the seek bar, times, play and pause buttons and a blinking paused time,
 * and context menus set ringtones, manage downloads and open a track-info dialog.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.support.v7.app.AlertDialog;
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
 * The activity is its own click listener for the player controls. It is also the item-click and
 * context-menu listener that showPlaylist passes to AudioListAdapter, so row taps arrive in
 * onTrackClicked and row context menus are built in onCreateTrackContextMenu.
 */
public class Audio574418 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the parent screen, passing the argument "material".
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Toolbar background color from onToolbarSwatchReady, applied to the music_controls bar. It
     * stays 0 until a color other than -1 arrives.
     */
    private int backgroundTint;
    /**
     * Last text given to setStatusText, kept even when the title view is not found. It is saved
     * under "StatusText", restored in onCreate, and compared against the no_track string in
     * updateTrackInfo and the service receiver.
     */
    private String statusText;
    /**
     * Read from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after onStop or a disconnect; serviceBound tells whether the connection is live.
     * Callers here check it for null before use.
     */
    private AudioService service;
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set in cacheConnection and set to null in onStop right after unbinding. While it is null,
     * download and delete requests fall back to starting AudioCacheService with DOWNLOAD or DELETE
     * intents, and the cache sync task does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running CacheUpdateTask, if any. runCacheSync cancels it before starting another one,
     * and onStop cancels and drops it.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState. It stays null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is saved under
     * "TrackInfoScrollY", restored in onCreate and applied by a post in onPrepareDialog;
     * showStreamInfo and prepareTrackInfoDialog reset it to 0.
     */
    int contentScrollPosition;
    /**
     * Texts shown by the track-info dialog, each saved and restored under its own key. For artist,
     * album, year, shoutcast and description a null or empty value hides that row, while an empty
     * title shows the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while the progress dialog (id 3) works and
     * is saved as "GettingTrackInfo", so a recreated screen knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch for the track-info dialog; it is cancelled in onDestroy and when the
     * progress dialog is cancelled.
     */
    TrackInfoTask metadataLoadTask;
    /**
     * Uri of a stream that shouldFetchStreamInfo refuses to query again. Because the field is
     * volatile, a write made on one thread is visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe a playlist that Audio574418_PlaylistManager has
     * to expand. In that case the playlist is loaded, expanded and saved through that manager, and
     * the refresh menu item is kept.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 is started from onServiceConnected or showPlaylist, subject to their
     * checks; both clear it after use so playback starts once.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that was made before the options menu existed.
     * onCreateOptionsMenu applies it once refreshItem is found, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist activePlaylist;
    private AudioCacheLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label used in share text. The value -1 means it has not been looked
     * up yet, so onCreate fetches it once.
     */
    int appLabelId = -1;
    /**
     * Sound request waiting on a permission step. The type is the menu group (1 ringtone, 2
     * notification, 3 alarm) and the item is the track index. Both are -1 when nothing is waiting.
     * They survive the permission dialogs and the trip to the system settings screen, and are
     * reset to -1 when that flow ends or is declined.
     */
    private int pendingSoundType = -1;
    private int pendingSoundItem = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType queuedPlayerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of creating another Toast.
     */
    private Toast toast = null;
    /**
     * Tints for active controls and for shuffle and repeat when off. applyControlColors overwrites
     * both when a toolbar theme or an explicit color is available.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false. onStop unbinds when either is true and
     * clears both, so a bind still pending at onStop is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * ringtoneSupported, notificationSupported, alarmSupported and shareSupported gate the track
     * context-menu entries. shareEnabled decides whether the share item stays in the options menu.
     */
    private boolean ringtoneSupported = true;
    private boolean notificationSupported = true;
    private boolean alarmSupported = true;
    private boolean shareSupported = true;
    private boolean shareEnabled = true;
    /**
     * Current phase of the blinking time label, flipped on every blinker run.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper and the
     * runnables posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 if no default display is returned.
     */
    private int rotation = -1;
    /**
     * Track index to start once playback is possible, taken from the AutoPlayTrack extra. The
     * value -1 means none, and it is reset to -1 once used.
     */
    private int pendingPlayIndex = -1;
    /**
     * SERVICE CONNECTION (LOCAL)
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference is read. service can
            // therefore be null if that reference is empty, and the steps below check for that
            // before using it.
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateTrackInfo();
            // Once connected, the paused state of this screen's playlist is shown again by
            // blinking, since onStop stopped the blink.
            if (service != null && isPlayingCurrentPlaylist()
                    && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that matches
            // this one, the screen adopts the service's instance and shows it, so both sides share
            // one object. If the service has no playlist or an empty one, it receives this
            // screen's list. A non-empty service playlist that does not match is left untouched.
            if (activePlaylist != null && service != null) {
                Playlist servicePlaylist = service.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (activePlaylist.matches(servicePlaylist)) {
                        activePlaylist = servicePlaylist;
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    service.setPlaylist(activePlaylist);
                    service.startIndex = 0;
                    service.setAutoPlay(false);
                }
                // A pending index from the launching intent wins over shouldAutoPlay. Both are
                // cleared after the first attempt, so a later reconnect does not start playback
                // again.
                if (pendingPlayIndex >= 0) {
                    playTrack(pendingPlayIndex);
                    pendingPlayIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    playTrack(0);
                    shouldAutoPlay = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, and service keeps its last reference. onStop unbinds when
            // serviceBound or serviceBinding is set.
            serviceBound = false;
        }
    };
    /**
     * SERVICE CONNECTION (CACHE)
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Uses the same reference pattern as the player connection. selectCache runs before
            // mergeAndDeleteCache, and the entry sync in runCacheSync starts only after both calls
            // return.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio574418_cache.dat");
            runCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // pendingLoader is dropped along with the bound flag; cacheService itself is cleared
            // in onStop.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible. blinkState starts false, so
     * the first run hides the label. stopBlinking stops the blinker and makes the label visible
     * again in either phase.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service once a second while it plays and moves the seek bar and current time. A
     * position of -1 shows "0:00" and passes -1 to the seek bar. The loop ends when the service is
     * not playing or seekBar is null, as after onStop. Apart from its own reposts, only
     * updateTrackInfo posts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (service != null) {
                if (seekBar != null) {
                    int position = service.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574418_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saved state is read after the control stub is inflated, so the restored status text reaches
     * the title view. The playlist is then obtained in one of three ways: loaded through the
     * manager when expandable, built from resource arrays otherwise, or left to arrive by
     * broadcast when the manager is busy. Colors are applied last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574418_activity_title);
        // The player controls come from a ViewStub, and if inflation yields nothing the stub is
        // hidden. The lookups below check each control for null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // list is used without a null check, here and in later calls to list.getAdapter(), so the
        // layout must contain R.id.recycler.
        list = (RecyclerView) findViewById(R.id.recycler);
        list.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelId(this);
        }
        boolean trackInfoPending;
        // A non-null bundle means the screen is being recreated. trackInfoPending becomes true
        // when the info dialog was showing or a fetch was in progress. In that case an expandable
        // playlist is loaded with a max age of 0 instead of one day.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            contentScrollPosition = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Only a saved non-null status text is written back to the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            // AutoPlayTrack asks for a track to start once the service is bound or the playlist is
            // shown; -1 means none. A recreated screen has served it already.
            pendingPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay on start is switched off here, so only an AutoPlayTrack index can start a
        // track.
        shouldAutoPlay = false;
        // When the manager is idle, this screen requests the playlist itself. isExpandable decides
        // from the track types and files arrays. An expandable list is requested from the manager
        // and arrives later through PlaylistManagerReceiver. A fixed list is built at once from
        // the resource arrays and shown.
        if (!Audio574418_PlaylistManager.isBusy(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio574418_track_types,
                    R.array.Audio574418_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A saved list up to one day old is accepted. If a track-info dialog was showing
                // or being fetched when the screen was recreated, the value passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The fixed playlist takes its files, titles, descriptions and types from
                // resources, and its shuffle and repeat modes from the shared audio preferences;
                // its id is this class's name. These are the same name, load mode, modes and id
                // that expandPlaylist hands to the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio574418/playlist_1014402_730153_574418";
                Playlist.Builder loaded = builder.loadFromResources(this, R.array.Audio574418_track_files,
                        R.array.Audio574418_track_titles, R.array.Audio574418_track_descriptions,
                        R.array.Audio574418_track_types);
                loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                activePlaylist = loaded.build();
                showPlaylist();
            }
        } else {
            // The manager is already busy, so no new request is sent and its broadcast delivers
            // the playlist. On a fresh start the expandable flags are computed here, while a
            // recreated screen keeps the values restored from the bundle. A running expansion
            // shows the refresh progress at once.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio574418_track_types, R.array.Audio574418_track_files);
            }
            if (Audio574418_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // rotation is read once here and is not updated later in this class.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Passing -1 selects the toolbar theme's control color.
        applyControlColors(-1);
    }

    /**
     * A color of -1 means the control color is derived from the toolbar theme; with no theme the
     * current color is kept. inactiveColor is its dimmed variant, used for shuffle and repeat when
     * they are off.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            activeColor = color;
        }
        // When the toolbar theme attribute is absent, inactiveColor stays equal to activeColor, so
        // shuffle and repeat look the same whether on or off.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }
        // Each control is looked up and tinted separately, and controls missing from the layout
        // are skipped. Play, pause, previous, next and the text labels take activeColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the off tint; updateShuffleIcon and updateRepeatIcon later
        // choose the tint for each mode.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * A backgroundColor of -1 leaves the controls bar unchanged. titleColor goes to
     * applyControlColors as it is, so a titleColor of -1 falls back to the toolbar theme there.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            backgroundTint = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundTint);
            }
        }
        applyControlColors(titleColor);
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs on every start and pairs with onStop. The player service is bound only if no bind is
     * live or pending. The cache service is bound each time, since onStop unbinds it each time.
     * Each receiver is registered only while its field is null, which onStop restores.
     * updateTrackInfo at the end looks the seek bar up again because onStop dropped it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        queuedPlayerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent passes player type 0, not queuedPlayerType.
            intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.DELETED");
            filter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.LOADED");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        updateTrackInfo();
    }

    /**
     * Only an expandable playlist is refreshed on restart. Status EXPANDED triggers a new
     * expansion, and SAVED reloads the saved list if it is at most one day old
     * (DateUtils.DAY_IN_MILLIS, 86,400,000 ms). Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio574418_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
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

    /**
     * On every pause, saves the first fully visible row and the playlist's state and index to this
     * activity's preferences, so showPlaylist can scroll back to that row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down what onStart set up. If the playlist is expandable and the manager is not already
     * saving or expanding, the playlist is saved first. Then the cache task is cancelled, both
     * services are unbound and the four receivers are unregistered, so none of them runs while the
     * screen is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio574418_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        unbindService(cacheConnection);
        cacheService = null;
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // These views are dropped here and looked up again by updateTrackInfo. A null seekBar also
        // ends the progressRunnable loop. The blink stops too; onServiceConnected starts it again.
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Stops any running info fetch and drops the item and service references before the base class
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataLoadTask != null) {
            metadataLoadTask.cancel(true);
            metadataLoadTask = null;
        }
        trackInfoItem = null;
        service = null;
        super.onDestroy();
    }

    /**
     * retainingInstance stays true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate, including the spelling "LastBad7Html".
     * trackInfoItem is written only while a fetch is running. The scroll offset is read and
     * written only while the dialog is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                contentScrollPosition = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", contentScrollPosition);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio574418_PlaylistManager to build the playlist from the four resource arrays, whose
     * ids travel as extras. The playlist passed through setCurrentPlaylist is built here with only
     * name, load mode, modes and id. SAVE_AFTER_EXPANDING is true, with the same file name used by
     * loadPlaylist and savePlaylist. PlaylistManagerReceiver stops the progress started here on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio574418_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio574418/playlist_1014402_730153_574418";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio574418_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574418_track_files);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574418_track_titles);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574418_track_descriptions);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574418_track_types);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME",
                "Audio574418_playlist.json");
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use; after that it only swaps the adapter's playlist. It then
     * scrolls to the row saved by saveListPosition, or row 0 if none was saved. Playback starts
     * here only when service is known: either the pending index is played, or, with
     * shouldAutoPlay, the first track.
     */
    private void showPlaylist() {
        if (list == null) {
            return;
        }
        if (list.getAdapter() == null) {
            list.setAdapter(new AudioListAdapter(this, this, this, activePlaylist,
                    R.layout.audio_list_row_audio574418));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(activePlaylist);
            }
        }
        // getPreferences is private to this activity class, the same file saveListPosition writes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (activePlaylist != null && service != null) {
            if (pendingPlayIndex >= 0) {
                boolean isServicePlaylist = activePlaylist.matches(service.getPlaylist());
                // && binds tighter than ||, so the track starts when the service is stopped, or
                // when it is paused on a playlist that does not match. A stopped service plays, a
                // service paused on this list is not restarted, and a playing service is left
                // alone. The pending index is dropped in every case.
                if (service.isStopped() || service.isPaused() && !isServicePlaylist) {
                    playTrack(pendingPlayIndex);
                }
                pendingPlayIndex = -1;
            } else {
                // There is nothing to start, and shouldAutoPlay is already false.
                if (!shouldAutoPlay) {
                    return;
                }
                boolean isServicePlaylist = activePlaylist.matches(service.getPlaylist());
                if (service.isStopped() || service.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }
            }
            shouldAutoPlay = false;
        }
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist's current index moves even when nothing can be played yet. Playback needs a row
     * at index and a known service. Then the service gets this playlist, and a play intent
     * carrying TRACK_INDEX is started.
     */
    private void playTrack(int index) {
        if (activePlaylist != null) {
            activePlaylist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && service != null) {
            service.setPlaylist(activePlaylist);
            service.startIndex = 0;
            service.setAutoPlay(false);
            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TRACK_INDEX", index);
            startService(intent);
            // With trackTitleView null, updateTrackInfo treats the status text as stale and
            // replaces it with the service's now-playing text, and setStatusText looks the view up
            // again.
            trackTitleView = null;
            // service can be non-null while unbound, after onStop or a disconnect. In that case
            // the same intent is used to bind, and onServiceConnected refreshes the views, so the
            // method returns here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateTrackInfo();
        }
    }

    /**
     * A named preferences file shared across the app, unlike getPreferences, which is private to
     * this activity class. It holds REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.velviren.japanmusic.jpop.animemusik.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the icon and stores the
     * mode name with commit, which writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (activePlaylist != null) {
            activePlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist and, unless it is the same object, the
     * service's playlist as well. Turning it off only records SEQUENTIAL and makes no reorder
     * call. Afterwards the icon is updated and the mode name is stored.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                activePlaylist.shuffle();
            }
        }
        Playlist playlist;
        if (service != null) {
            playlist = service.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service may hold the very list that was just shuffled above. isIdentical skips
            // that case so one list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (activePlaylist != null ? !playlist.isIdentical(activePlaylist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored name and converts it with valueOf, which throws IllegalArgumentException
     * for a name that is not a RepeatMode constant. OFF is the default when nothing is stored. The
     * fallback to the playlist, then the service, then OFF runs only when the preferences object
     * is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (activePlaylist != null) {
                repeatMode = activePlaylist.repeatMode;
            } else if (service != null) {
                repeatMode = service.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Uses the same scheme for the shuffle mode under the key "PLAYLIST_MODE", with SEQUENTIAL as
     * the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (activePlaylist != null) {
                shuffleMode = activePlaylist.shuffleMode;
            } else if (service != null) {
                shuffleMode = service.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition gives the first row fully on screen, so with rows 3
     * to 9 visible and row 3 cut off, 4 is saved. playerState and currentTrack are written only
     * when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is completely visible, 0 is saved.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (activePlaylist != null) {
                        editor.putString("playerState", activePlaylist.playbackState.name());
                        editor.putInt("currentTrack", activePlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced onto the toolbar with its share icon, or removed when shareEnabled
     * is false. The refresh item is kept only when needRefreshAction is set. Its reference is
     * stored so startRefreshProgress can act on it, and a progress request made before the menu
     * existed is applied now. Without the item, refreshItem is null and progress requests are
     * remembered instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share stays on the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries follow the
     * stored modes, even after changes made with the on-screen buttons. Any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items it handles completely; any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding, so the playlist shown afterwards
            // scrolls back to the same row.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The three repeat entries act only when a playlist exists; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_all:
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (activePlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The share text comes from the service when it has a current track. Otherwise it
            // comes from the playlist's current item through getShareText, and with neither it
            // falls back to the listening_to string with the app label. For example, a now-playing
            // text "Song A" and a remote item with uri U give the listening_to text for "Song A",
            // a space and U. A now-playing text equal to no_track leaves just U.
            case R.id.share: {
                String text = "";
                if (service != null && service.hasCurrentTrack()) {
                    String nowPlaying = service.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = service.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (activePlaylist != null && activePlaylist.getCurrentIndex() != -1) {
                    text = getShareText(activePlaylist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // handled is false for both shuffle entries, so after the mode is set the item also
            // goes to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The stop action is sent only when service is known, but the item counts as handled
            // either way.
            case R.id.stop:
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is known, a playlist exists, and the service's playlist matches
     * it. The service receiver, the seek bar and the play and pause buttons use it to ignore a
     * service that plays a playlist that does not match.
     */
    private boolean isPlayingCurrentPlaylist() {
        return service != null && activePlaylist != null && activePlaylist.matches(service.getPlaylist());
    }

    /**
     * Each entry encodes the action as its group id and the track index as its item id, and
     * onContextItemSelected reads both back. The track-info entry (group 6) is added only for an
     * existing item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The menu gets entries only for a valid index of an existing playlist; otherwise it stays
        // empty.
        if (activePlaylist != null && activePlaylist.isValidIndex(index)) {
            AudioItem item = activePlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneSupported && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSupported) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSupported) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareSupported) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Cache and playback entries, groups 11 to 19 as onContextItemSelected handles them.
            // Group 14 does what 15 does, so it is not offered.
            if (item != null) {
                // Without a bound cache service, CacheItem.empty() is used, and the entries are
                // chosen from its status and pinned flag.
                CacheItem entry = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                boolean downloading = entry.status == CacheItem.DownloadStatus.QUEUED
                        || entry.status == CacheItem.DownloadStatus.DOWNLOADING;
                // Download entries appear only for a downloadable, non-live track that is not
                // pinned, queued or downloading. Cancel appears only while the track is queued or
                // downloading, and remove only while it is pinned.
                if (item.isDownloadable() && !item.source.isLive() && !entry.pinned && !downloading) {
                    menu.add(11, index, 0, R.string.audio_context_menu_start_download);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                if (downloading) {
                    menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                }
                if (entry.pinned) {
                    menu.add(19, index, 0, R.string.audio_context_menu_remove_download);
                }
                // activePlaylist is non-null here because of the check at the top. A track is
                // current only when the service plays this playlist and the track is its current
                // index. In that case play-now becomes pause while playing, and stop and rewind
                // are added.
                boolean isCurrent = service != null && activePlaylist.matches(service.getPlaylist())
                        && activePlaylist.isCurrentIndex(index);
                if (!(isCurrent && service.isPlaying())) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play_now);
                } else {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent) {
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                    menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action. An id of -1 is not a track
     * and goes to the superclass, as does an unknown group. Ringtone, notification and alarm first
     * make sure of write-settings access, then storage permission, and only then call setSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                switch (groupId) {
                    case 1:
                        if (ringtoneSupported) {
                            // With write-settings access, the flow goes straight to the storage
                            // step. Without it the user is asked first, and onActivityResult with
                            // request code 50 resumes the flow.
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (notificationSupported) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (alarmSupported) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    // The share intent is started only when a text could be built; a missing
                    // playlist or item shows an error toast instead.
                    case 4:
                        if (shareSupported) {
                            if (activePlaylist != null) {
                                AudioItem audioItem = activePlaylist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = getShareText(audioItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId))
                                            : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            // Download then play: the play request is wrapped in a PendingIntent
                            // and handed to the cache service. When that service is not bound, a
                            // DOWNLOAD intent with AUTOPLAY carries it instead.
                            case 11:
                                if (activePlaylist != null) {
                                    AudioItem audioItem = activePlaylist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable()
                                            && !audioItem.source.isLive()) {
                                        // Both PendingIntents below get a fresh request code from
                                        // RequestCodeGenerator.next(). With flags 0 the platform hands
                                        // back an existing PendingIntent whose intent matches by
                                        // action, data and component, with extras ignored. Reusing
                                        // a code could therefore deliver an older TRACK_INDEX or
                                        // PLAYLIST_ID.
                                        int requestCode = RequestCodeGenerator.next();
                                        // The play intent names the playlist id and the manager's
                                        // action prefix. It also carries a PendingIntent for the
                                        // intent that createLoadIntent returns for
                                        // Audio574418_playlist.json, the same file that
                                        // loadPlaylist and savePlaylist use.
                                        Playlist playlist = activePlaylist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TRACK_INDEX",
                                                itemId);
                                        playIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE",
                                                0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYLIST_ID",
                                                    playlist.id);
                                        }
                                        playIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio574418_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TITLE",
                                                    title);
                                        }
                                        Intent loadIntent = Audio574418_PlaylistManager.createLoadIntent(this,
                                                "Audio574418_playlist.json");
                                        playIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        // A null PendingIntent shows the
                                        // unable_to_start_audio_service toast, and nothing is
                                        // downloaded.
                                        if (pendingPlay != null) {
                                            if (cacheService != null) {
                                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlay);
                                            } else {
                                                Intent downloadIntent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI",
                                                        audioItem.uri);
                                                downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY_INTENT",
                                                        pendingPlay);
                                                startService(downloadIntent);
                                            }
                                            getAnalyticsEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            // Plain download: the cache service gets the uri, or, when it is not
                            // bound, a DOWNLOAD intent with AUTOPLAY set to false is started.
                            case 12:
                                if (activePlaylist != null) {
                                    AudioItem audioItem = activePlaylist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable()
                                            && !audioItem.source.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri);
                                        } else {
                                            Intent downloadIntent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY",
                                                    false);
                                            startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            // Cancelling needs a bound cache service; there is no intent fallback
                            // here.
                            case 13:
                                if (activePlaylist != null && cacheService != null) {
                                    AudioItem audioItem = activePlaylist.getItem(itemId);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                    }
                                }
                                break;
                            case 14: {
                                playTrack(itemId);
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            case 15: {
                                playTrack(itemId);
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            // Pause and stop act only on the service's current track of this
                            // playlist; for any other row the entry does nothing.
                            case 16:
                                if (service != null && activePlaylist != null
                                        && activePlaylist.matches(service.getPlaylist())
                                        && activePlaylist.isCurrentIndex(itemId)) {
                                    service.startIndex = 0;
                                    service.setAutoPlay(false);
                                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                                }
                                break;
                            case 17:
                                if (service != null && activePlaylist != null
                                        && activePlaylist.matches(service.getPlaylist())
                                        && activePlaylist.isCurrentIndex(itemId)) {
                                    service.startIndex = 0;
                                    service.setAutoPlay(false);
                                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                                }
                                break;
                            // Rewind: for the current track the service seeks to 0 and the stored
                            // progress is reset. For any other track only the stored progress is
                            // reset, which needs the cache service. Rows are redrawn only when one
                            // of these happened.
                            case 18:
                                if (service != null && activePlaylist != null) {
                                    if (activePlaylist.matches(service.getPlaylist())
                                            && activePlaylist.isCurrentIndex(itemId)) {
                                        service.startIndex = 0;
                                        service.setAutoPlay(false);
                                        service.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(activePlaylist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(activePlaylist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = list.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                                break;
                            // Remove download deletes the cached file through the bound service,
                            // or with a DELETE intent when the service is not bound.
                            case 19:
                                if (activePlaylist != null) {
                                    AudioItem audioItem = activePlaylist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI",
                                                    audioItem.uri);
                                            startService(deleteIntent);
                                        }
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (activePlaylist != null) {
                // Track info: the item is stored in trackInfoItem and the progress dialog (id 3)
                // is shown. onPrepareDialog for that id starts the fetch.
                AudioItem audioItem = activePlaylist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * type is the menu group (1, 2 or 3). Without storage permission, the permission is requested,
     * through a rationale dialog when the platform advises one, with type as the request code so
     * onRequestPermissionsResult knows which sound was meant. With permission already granted the
     * sound is set at once. Groups 1 and 2 map to setSound types 1 and 2, and group 3 maps to type
     * 4, the alarm.
     */
    private void requestStoragePermission(int type, int index) {
        pendingSoundType = type;
        pendingSoundItem = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingSoundType = -1;
                                        pendingSoundItem = -1;
                                        return;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type serves as the request code, matching the
                                        // direct request below.
                                        ActivityCompat.requestPermissions(Audio574418.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingSoundType);
                                        return;
                                    default: {
                                        pendingSoundType = -1;
                                        pendingSoundItem = -1;
                                        return;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingSoundItem = -1;
                            }
                        });
                return;
            }
            // The result arrives in onRequestPermissionsResult, and the pending fields stay set
            // until then.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setSound(index, 1);
                break;
            case 2:
                setSound(index, 2);
                break;
            case 3:
                setSound(index, 4);
                break;
            default:
                break;
        }
        // The pending state is cleared here only after the immediate path; the request paths above
        // return early and leave it for their callbacks.
        pendingSoundType = -1;
        pendingSoundItem = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Backing out of
     * the dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * requestCode is the menu group passed by requestStoragePermission, so 1, 2 and 3 map to sound
     * types 1, 2 and 4 for pendingSoundItem. The pending fields are cleared for every request
     * code, whether the permission was granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, so its length is
                // checked before reading.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingSoundItem, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingSoundItem, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingSoundItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingSoundItem = -1;
    }

    /**
     * Explains the need first. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult continues from there. Cancel or back clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingSoundType = type;
        pendingSoundItem = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingSoundItem = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.velviren.japanmusic.jpop.animemusik.offline"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default: {
                                pendingSoundType = -1;
                                pendingSoundItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundItem = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) no runtime grant exists for this, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the fetch state at once, then posts the UI work to handler. That work removes the
     * progress dialog (id 3), writes the stream metadata into the trackInfo fields, resets the
     * scroll offset and shows the info dialog (id 2), whose views are filled in onPrepareDialog.
     */
    void showStreamInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataLoadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 discards it, so the next fetch builds a fresh progress
                    // dialog.
                    removeDialog(3);
                    applyStreamMetadata(item, metadata);
                    contentScrollPosition = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info callbacks (TrackLoadCallback, TrackInfoCallback and the two
     * Runnables) call on this screen. The dialog views need no separate refresh: showDialog(2)
     * runs onPrepareDialog, which fills them from the trackInfo fields.
     */
    void clearTrackInfoState() {
        metadataLoadTask = null;
        trackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        contentScrollPosition = 0;
    }

    void refreshTrackInfoViews() {}

    /**
     * True only for a non-null uri that differs from lastBadHtml, which is saved and restored
     * under "LastBad7Html".
     */
    private boolean shouldFetchStreamInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Dialog 2 shows track info in trackInfoView, which is kept for onPrepareDialog. Its OK and
     * cancel handlers clear showingTrackInfo, which is saved with the instance state. Dialog 3 is
     * an indeterminate progress dialog. Cancelling it while a fetch runs cancels the fetch and
     * removes the dialog, so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated with a null parent, because the AlertDialog supplies its own container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (metadataLoadTask != null) {
                            metadataLoadTask.cancel(true);
                            metadataLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields only while showingTrackInfo is set and its view
     * exists. Each optional field shows its heading, line view and text when non-empty, and hides
     * all three otherwise. For dialog 3 this method chooses and starts the fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out the
                        // description; contentScrollPosition is read when the runnable runs.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, contentScrollPosition);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The fetch depends on the kind of track. Live streams use ShoutcastInfoTask, asset
            // tracks use AssetTrackInfoTask on an asset file descriptor, and any other track uses
            // RemoteTrackInfoTask on its uri. With no item, an error runnable is posted.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A stream whose uri equals lastBadHtml is not queried again; its info is
                    // shown with empty metadata instead.
                    if (shouldFetchStreamInfo(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
                                new TrackLoadCallback(this, item));
                        metadataLoadTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    handler.post(new TrackInfoFallbackRunnable(this, item));
                    return;
                }
                trackInfoItem = item;
                TrackInfoListener listener = new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    metadataLoadTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = activePlaylist.folder;
                        // Asset paths are prefixed with the playlist folder when it is non-empty.
                        // Folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                        // folder gives "a.mp3". activePlaylist must be non-null here.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and the
                        // dialog shows the item with empty metadata.
                        e.printStackTrace();
                        metadataLoadTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showStreamInfo(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // The listener passed here is the same TrackInfoCallback that the asset path uses.
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                metadataLoadTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no item to fetch for, an error runnable is posted instead.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Handles the result of the write-settings screen (request code 50). resultCode is not
     * consulted; canWriteSettings decides. If access is now granted, a waiting request continues
     * to the storage step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingSoundItem != -1) {
                    requestStoragePermission(pendingSoundType, pendingSoundItem);
                }
            } else {
                pendingSoundType = -1;
                pendingSoundItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used both to offer the ringtone entry and to refuse a ringtone in setSound.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is 1 for ringtone, 2 for notification or 4 for alarm, as getSoundTypeName reads it. The
     * checks run in order: external storage mounted, playlist present, valid index and item, not a
     * live stream, and telephony for ringtones. Each failure ends in its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setSound(int index, int type) {
        // Every sound type needs external storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (activePlaylist != null) {
                AudioItem item;
                if (activePlaylist.isValidIndex(index)) {
                    item = activePlaylist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.AUDIO_FOLDER",
                            activePlaylist.folder);
                    intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 4 to the alarm label, 1 to the ringtone label and 2 to the notification label. Any
     * other value, such as menu group 3 before it is mapped to 4, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        if (type != 4) {
            switch (type) {
                case 1:
                    return getString(R.string.ringtone);
                case 2:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * With a title, whichever of artist, album and year are present are appended in brackets,
     * separated by commas. For example, title "T", artist "A", no album and year "Y" give "T (A,
     * Y)", and a remote item then gets a space and its uri. Without a title the uri alone is used.
     * The result is wrapped in the listening_to string, with an empty text when item is null.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // title is non-empty here, so a remote item always gets a space before its uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Play hands the playlist to the service and starts the current index, or 0 without a
     * playlist; pause and stop only send their action. Previous and next go through the service
     * only when it plays this playlist; otherwise the playlist's own index moves and the rows are
     * redrawn. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    service.setPlaylist(activePlaylist);
                    service.startIndex = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TRACK_INDEX",
                            activePlaylist != null ? activePlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                        return;
                    }
                    if (activePlaylist != null) {
                        activePlaylist.previous();
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                        return;
                    }
                    if (activePlaylist != null) {
                        activePlaylist.next(Playlist.AdvanceCause.MANUAL);
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Progress is shown by expanding the refresh item's action view. If the menu is not built yet,
     * the request is remembered in startProgressWhenReady and onCreateOptionsMenu applies it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Clears any remembered request even when the item does not exist.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on each call, since onStop drops it. When the service plays this
     * playlist, the bar is enabled, sized to the duration, positioned and given a seek listener,
     * and the progress loop starts while playing. Otherwise everything is reset to "0:00" and
     * no_track. Without a seek bar in the layout, nothing happens.
     */
    private void updateTrackInfo() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (service != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (service.hasCurrentTrack()) {
                    seekBar.setMax(service.getDuration());
                    // The status text is replaced only when it may be stale: the title view was
                    // dropped, no text was set yet, or it still reads no_track.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(service.getNowPlayingText());
                    }
                    int position = service.getPosition();
                    // A position or duration of -1 is shown as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = service.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // While playing, each call posts progressRunnable, which then keeps posting
                    // itself once a second.
                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        // Only drags by the user seek, and only while the service still plays this
                        // playlist; the time label follows the drag in any case.
                        if (fromUser && service != null) {
                            if (isPlayingCurrentPlaylist()) {
                                service.seekTo(position);
                            }
                            setCurrentTime(formatTime(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(service.isPlaying());
                return;
            }
            // The service is missing or plays a playlist that does not match, so the controls are
            // reset and the rows redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * PlaylistManagerReceiver handles PLAYLIST_LOADED by installing the list and
     * PLAYLIST_NOT_LOADED by starting an expansion. maxAgeMillis is passed on as
     * MAX_AGE_MILLISECS, and onCreate passes one day or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.action.LOAD",
                null, this, Audio574418_PlaylistManager.class);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME",
                "Audio574418_playlist.json");
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through the static setCurrentPlaylist before the SAVE
     * intent is started, under the same file name that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.action.SAVE",
                null, this, Audio574418_PlaylistManager.class);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME",
                "Audio574418_playlist.json");
        Audio574418_PlaylistManager.setCurrentPlaylist(activePlaylist);
        startService(intent);
    }

    /**
     * Exactly one of the two buttons is visible when both exist. Pause shows only when playing is
     * true and the service plays this playlist, so playing with a playlist that does not match
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE only switches the tint to activeColor; any other mode resets the shuffle drawable
     * and uses inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable and differ in tint, inactiveColor for OFF and activeColor for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The Toast is created once with empty text; later calls only replace its text and show it
     * again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The text setters cache their view on first lookup, and a view missing from the layout makes
     * them do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when no title view exists, so it can still be saved and compared
     * later.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, which happens on the first
     * setCurrentTime.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts a new CacheUpdateTask, cancelling one that is still running. onStop cancels it.
     */
    private void runCacheSync() {
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.execute();
    }

    /**
     * Fills the trackInfo fields for a stream. With metadata, the title becomes the item title,
     * two line breaks and the song title when there is one, and the shoutcast block lists status,
     * current and unique listeners, peak, maximum and bitrate on separate lines. Without metadata
     * only the item title is used. Artist, album and year are cleared in both cases, which hides
     * their rows.
     */
    private void applyStreamMetadata(AudioItem item, TrackMetadata metadata) {
        // Empty metadata is recognised by reference, so only the object returned by
        // TrackMetadata.empty() counts as none.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A non-zero onlineFlag selects the online string.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.onlineFlag != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * Looks the seek bar up again if it was dropped, then shows position 0 and "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Gives the service the given playlist while keeping its place. If the service's playlist is a
     * different object that also does not match, nothing is handed over. Otherwise the service's
     * current track is located and made current in the new playlist, the playback state is copied,
     * and the service switches over. A service whose playlist is null receives the given playlist
     * directly.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (service != null && playlist != null) {
            Playlist servicePlaylist = service.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.matchesObject(activePlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's current index is reused only while it still points at the
                    // service's current item. Otherwise the item is searched in the new playlist,
                    // first as an item and then by uri, and a result of -1 leaves the new
                    // playlist's index as it was.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied in every case that reaches here, including a
                // service playlist that is the same object as activePlaylist.
                playlist.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(playlist);
            service.startIndex = 0;
        }
    }

    /**
     * The icons follow the stored modes, not the service's modes.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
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

    @Override
    protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager results. When the manager has a playlist, LOADED and EXPANDED install it as
     * activePlaylist with the stored modes, show it, and hand it to the service if allowed. LOADED
     * also saves it and refreshes the track views. NOT_LOADED starts an expansion, EXPANDED stops
     * the refresh progress, and an ERROR stops it only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean attachToService = true;
            if (loaded) {
                // The check is made against the playlist shown before this broadcast: the service
                // receives the new one only when it exists and holds no playlist or a matching
                // one. A true attachToService therefore also means service is non-null.
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().matches(activePlaylist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio574418_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activePlaylist = playlist;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(activePlaylist);
                    showPlaylist();
                    updateModeIndicators();
                    savePlaylist();
                    if (attachToService) {
                        service.setPlaylist(activePlaylist);
                        service.startIndex = 0;
                    }
                    updateTrackInfo();
                    if (service != null && isPlayingCurrentPlaylist()
                            && service.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (service == null
                        || service.getPlaylist() != null && !service.getPlaylist().matches(activePlaylist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio574418_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    activePlaylist = playlist;
                    activePlaylist.repeatMode = repeatMode;
                    activePlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(activePlaylist);
                    showPlaylist();
                    updateModeIndicators();
                    if (attachToService) {
                        service.setPlaylist(activePlaylist);
                        service.startIndex = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            // Only ERROR passes this test, so PLAYLIST_SAVED and unknown actions end here without
            // effect.
            if (!"com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.velviren.japanmusic.jpop.animemusik.offline.Audio574418.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Saving and loading errors change nothing on screen; an expansion error ends
                    // the refresh progress.
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for STATUS_CHANGE, DELETED and LOADED from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache entries' state, so every change redraws them. A freshly
            // loaded cache is first reconciled with the files on storage.
            RecyclerView.Adapter adapter = list.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                runCacheSync();
            }
        }
    }

    /**
     * Reacts only while the service plays this playlist, so broadcasts about a playlist that does
     * not match leave the screen alone. STATE_CHANGED updates buttons, time, blinking and rows and
     * resyncs the cache entries. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED
     * sets the status, and ERROR shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.STATE");
                intent.getIntExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets the time to "0:00".
                    case Preparing:
                        if (service != null) {
                            setStatusText(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped blanks the status unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Playing goes through updateTrackInfo, which also starts the progress loop.
                    case Playing: {
                        updateTrackInfo();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn for every state, including states the switch ignores.
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The cache entries mirror what the service plays, so they are synced too.
                runCacheSync();
                return;
            }
            // SEEK_POSITION defaults to 0 when the extra is absent.
            if ("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
                return;
            }
            if ("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked while the
                // service is stopped and the status holds something other than no_track, matching
                // what the Stopped state sets.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (service != null && service.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setStatusText(nowPlayingText);
                return;
            }
            // TRACK_CHANGED passes the filter but has no effect here, since only ERROR passes this
            // test.
            if (!"com.velviren.japanmusic.jpop.animemusik.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velviren.japanmusic.jpop.animemusik.offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache record of each playlist entry with storage and the player state off the
     * UI thread, and returns whether any record changed. onPostExecute redraws the rows only in
     * that case, and only if the task was not cancelled. The loops stop early once the task is
     * cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && list != null) {
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activePlaylist;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // Storage availability and the auto-download setting are read once per run.
                boolean storageAvailable = CachePreferences.isStorageAvailable();
                boolean canDownload = CachePreferences.isAutoDownload();
                // With a service the full rules apply; without one only the pin and downloaded
                // checks run.
                if (service != null) {
                    boolean isServicePlaylist = activePlaylist.matches(service.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int count = activePlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activePlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A pinned entry loses its pin when its file is gone or storage is
                                // unavailable. A downloaded entry is pinned when its file is
                                // present and reset to NONE when it is not. For example, a
                                // DOWNLOADED entry whose file exists becomes pinned and marks the
                                // run as changed.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.filePath))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.DownloadStatus state = cacheItem.status;
                                // A queued entry starts downloading only when auto-download is on
                                // and the track is downloadable and not live. Otherwise, an entry
                                // in PLAYING or STREAMING state becomes STOPPED unless the service
                                // is playing that track from this list.
                                if (canDownload && state == CacheItem.DownloadStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.DownloadStatus.PLAYING || state == CacheItem.DownloadStatus.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.DownloadStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player state. A stopped current track keeps its status, and this
                            // step records no change for it.
                            if (isServicePlaylist && isCurrent) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.DownloadStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.DownloadStatus.PLAYING);
                                    }
                                } else {
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setStatus(uri, CacheItem.DownloadStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded rules apply, and playback
                    // and download states are left as they are.
                    int count = activePlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activePlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.DownloadStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.filePath)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.DownloadStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed flag reaches onPostExecute as its result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }
}
