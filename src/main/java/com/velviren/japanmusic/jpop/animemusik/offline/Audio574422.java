/*
 * Runs an Android screen that lists one playlist of audio tracks, plays them through a bound
 * AudioService and tracks their offline copies through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays or loaded, expanded and saved by
 * Audio574422_PlaylistManager, whose results come back as local broadcasts. Each new playlist goes
 * to the player service, and when the two playlists match, both sides share one Playlist object.
 * onStart binds both services and registers four receivers, and onStop undoes that. Per-track
 * context menus offer downloads, a track-info dialog, and setting a track as ringtone,
 * notification or alarm sound after permission checks.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as the click listener for every control button and as the item-click and context-menu
 * listener for the AudioListAdapter rows, so all user input on the screen arrives through methods
 * of this one activity.
 */
public class Audio574422 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean sharedFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it with the fixed key "material".
     */
    private static AndromoActivity.ParentActivityChecker themeChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * An item id of -1 marks a context menu item that carries no row index; onContextItemSelected
     * hands such items to the superclass untouched.
     */
    private static final int MENU_ITEM_ERROR = -1;
    /**
     * Group ids for the per-track context menu, while the item id of each entry holds the row
     * index. The ringtone, notification and alarm groups are also passed as runtime permission
     * request codes, so onRequestPermissionsResult switches on these same values.
     */
    private static final int MENUGROUP_RINGTONE = 1;
    private static final int MENUGROUP_NOTIFICATION = 2;
    private static final int MENUGROUP_ALARM = 3;
    private static final int MENUGROUP_SHARE = 4;
    private static final int MENUGROUP_TRACK_INFO = 6;
    /**
     * Download and player groups, offered by onCreateTrackContextMenu according to the track's
     * cache entry and whether the row is the current track of the service's playlist.
     */
    private static final int MENUGROUP_PLAYLIST_START_DOWNLOAD = 11;
    private static final int MENUGROUP_PLAYLIST_DOWNLOAD = 12;
    private static final int MENUGROUP_PLAYLIST_CANCEL_DOWNLOAD = 13;
    private static final int MENUGROUP_PLAYLIST_PLAY_NEXT = 14;
    private static final int MENUGROUP_PLAYLIST_PLAY_NOW = 15;
    private static final int MENUGROUP_PLAYLIST_PAUSE = 16;
    private static final int MENUGROUP_PLAYLIST_STOP = 17;
    private static final int MENUGROUP_PLAYLIST_REWIND = 18;
    private static final int MENUGROUP_PLAYLIST_REMOVE_DOWNLOAD = 19;

    /**
     * Ids for the managed dialogs, created in onCreateDialog and filled or started in
     * onPrepareDialog each time showDialog runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Sound kinds sent to SetRingtoneService in the RINGTONE_TYPE extra; getRingtoneTypeName
     * throws for any value other than these three.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;

    private int toolbarSwatchColor;
    /**
     * Last text put on the track title, kept even when the view is missing. It survives recreation
     * through the saved state and is compared with the no_track string to decide whether a new
     * title may replace it.
     */
    private String statusText;
    /**
     * Set when the player service connects and cleared only in onDestroy, so after onStop it still
     * points at the last connected service; every use checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running cache reconciliation, if any. runCacheSync cancels it before starting a new one,
     * and onStop cancels it before unbinding the cache service it reads.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is saved while the dialog shows, restored by a
     * posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info sections, filled by fillTrackInfo and carried across recreation;
     * onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved across recreation and cleared once results
     * are shown, the fetch fails, or the progress dialog is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewTrackInfo: a live item whose URL equals it gets the fallback callback
     * instead of a new fetch. It is kept across recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports the resource tracks as expandable. In that case the
     * playlist comes from Audio574422_PlaylistManager, is revisited on restart and saved on stop,
     * and the refresh action is offered.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action found in the inflated options menu. It is null before the menu exists or
     * when refresh was removed from it; showRefreshItem and hideRefreshItem work through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track-info dialog is shown until it is dismissed with OK or
     * cancelled. It is saved across recreation and checked by onPrepareDialog before filling the
     * view.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. A loaded or expanded playlist may replace it, and
     * onServiceConnected swaps it for the service's own object when the two match.
     */
    private Playlist playlist;
    private CachedPlaylistAdapter cachedPlaylistAdapter;
    /**
     * Views looked up lazily by the setters below. onStop clears seekBar and trackTitleView so the
     * next lookup finds the views again, and a null seekBar also stops seekBarUpdater from
     * rescheduling.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appLabelId = -1;
    /**
     * Menu group and row of a ringtone, notification or alarm request while permission dialogs or
     * the system settings screen are open. -1 means no request is pending, and each outcome resets
     * both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen.
     */
    private Toast toast = null;
    /**
     * Tints for active controls and for inactive indicators; applyToolbarColors derives both from
     * the toolbar theme or the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries and for the share action in the options menu;
     * onCreateTrackContextMenu and onContextItemSelected both test them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareItem = true;
    /**
     * Visibility the blink runnable gives the current-time view on its next run; it flips on every
     * run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread; track-info results and
     * errors go through it before touching dialogs.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to play once the player service and the playlist are both ready, read from the
     * AutoPlayTrack extra. It is reset to -1 after use so the request runs only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the player service. On connection it refreshes the controls, lines up the
     * activity's playlist with the service's, serves any pending auto-play request and redraws the
     * shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // If the service has no tracks, it takes this playlist. If its playlist matches
                // this one, the activity adopts the service's object so both work on the same
                // current index and state. Any other service playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // The adapter keeps its own reference, so it must be pointed at the adopted
                    // object or its rows would reflect the old one.
                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // The intent's track wins over a pending start at row 0. Example: AutoPlayTrack 3
                // plays row 3 and resets autoPlayTrack to -1, so a later reconnect after onStop
                // and onStart does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Runs even when no playlist exists, since the indicators read the stored modes rather
            // than the playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file, folds in the entries from
     * the per-screen file, then starts a reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio574422_cache.dat");
            // Called only after audioCacheService is set, because CacheSyncTask returns at once
            // while that field is null.
            runCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The cachedPlaylistAdapter reference is dropped along with the connection.
            cacheBound = false;
            cachedPlaylistAdapter = null;
        }
    };

    // Toggles the current time view to make it blink while paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Starting with blinkVisible false, the first run hides the time, the next shows
                // it, and so on; stopBlinking leaves it visible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws the seek bar and elapsed time from the service once a second. It reschedules itself
     * only while the service reports playing, and stops once the seek bar has been cleared.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574422_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls, restores saved state, reads the auto-play request
     * and gets the playlist, either by asking Audio574422_PlaylistManager or by building it from
     * resources. The services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All broadcasts between this screen and its services travel through this in-process
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574422_activity_title);

        // Inflates the control panel into the stub; with View.NO_ID the panel keeps the id from
        // its own layout. A null result hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsPanel = viewStub.inflate();
            if (controlsPanel == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons toggles them; the other
        // buttons only need their listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that content changes do not resize it, so adapter
        // updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the label id hasn't been read yet.
        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info, refresh and expandability state. A restored pending item marks
        // a fetch that was under way, and the playlist request below takes that into account.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_7_HTML);
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_KEY_GETTING_TRACK_INFO_ITEM);
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_KEY_TRACK_INFO_SCROLL_Y, 0);
            // The restored title is shown right away, before any service connects.
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean(STATE_KEY_START_PROGRESS_WHEN_ACTION_READY, false);
            needRefreshAction = savedInstanceState.getBoolean(STATE_KEY_NEED_REFRESH_ACTION, false);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE, false);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack is -1 when absent, meaning no track starts automatically; a recreated
            // screen has served it already. The fromNotification extra is read, but its value is
            // not used.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is still loading, no new request is sent; the running one will answer
        // with a broadcast. A fresh launch still works out expandability, while a recreated screen
        // keeps the restored flags. If that work is an expansion, refresh progress is shown.
        if (Audio574422_PlaylistManager.isBusyLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574422_track_types, R.array.Audio574422_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio574422_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // When the manager is idle, an expandable playlist is requested from it; otherwise the
            // playlist is built here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574422_track_types, R.array.Audio574422_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A track-info dialog that is showing or being fetched passes a maximum age of 0.
                // Otherwise the age is one day.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAge);
            } else {
                // expandPlaylist builds its playlist with the same name, load mode and id, and
                // both take the shuffle and repeat modes from the stored preferences.
                Playlist.Builder nameBuilder = new Playlist.Builder(this);
                nameBuilder.name = "Audio574422/playlist_1014402_730153_574422";
                Playlist.Builder playlistBuilder = nameBuilder.loadFromResources(this, R.array.Audio574422_track_files, R.array.Audio574422_track_titles, R.array.Audio574422_track_descriptions, R.array.Audio574422_track_types);
                playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.playlistId = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adViewLayout);

        // The current rotation is recorded once, at creation.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors use the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Sets primaryColor and secondaryColor, then tints the controls. -1 means take the control
     * color of the toolbar theme, and a theme id of 0 leaves primaryColor as it was.
     * secondaryColor is the theme's inactive shade of primaryColor, or primaryColor itself when
     * there is no toolbar theme.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchColor;
        }

        this.secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next and the text views get primaryColor. The shuffle and repeat
        // indicators start with secondaryColor until updateShuffleIndicator and
        // updateRepeatIndicator tint them by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 means none was found, and the panel background stays as it is. The theme
     * color then drives applyToolbarColors, where -1 again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    /**
     * Yields "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the receivers; onStop releases each of them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the music service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null. onStop unregisters and clears
        // it, so every start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (cacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, intentFilter);
        }

        // audioService may still hold the reference from before onStop, so the controls can show
        // the playing track before the new connection arrives; otherwise they show the idle state.
        refreshPlayerUi();
    }

    /**
     * Only expandable playlists are revisited. If the manager's last result was an expansion, it
     * expands again and skips loading; if the playlist was saved, it is reloaded with a one-day
     * maximum age. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio574422_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
     * The scroll position and current track are stored every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configurationRetained = false;
    }

    /**
     * Once the delayed load is signalled, loads the content ad into the same layout that onCreate
     * uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adViewLayout);
    }

    /**
     * Releases what onStart set up, after saving the playlist and cancelling the background sync.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved unless a save is already running in the manager.
        if (playlistExpandable && !Audio574422_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // The sync task reads audioCacheService from a background thread, so it is cancelled
        // before the cache service is unbound and the field cleared.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        unbindService(cacheConnection);
        audioCacheService = null;

        // Unbind the music service, also when the bind is still in flight
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are unregistered and cleared so the next onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // onServiceConnected starts the blink again when the track is still paused.
        stopBlinking();
        // Clearing these makes the next lookups find the views again; a null trackTitleView also
        // lets refreshPlayerUi overwrite the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and drops any deferred request to show it.
        hideRefreshItem();
    }

    /**
     * Cancels any running track-info fetch and clears the service reference. When the screen is
     * being recreated, onSaveInstanceState has already written the pending item to the saved
     * state.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only while a fetch is under way, so its absence after a restore
     * means there was none. The scroll position is taken from the live dialog only while it is
     * showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_KEY_GETTING_TRACK_INFO_ITEM, this.pendingTrackInfoItem);
        }
        savedInstanceState.putString(STATE_KEY_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        savedInstanceState.putBoolean(STATE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio574422_PlaylistManager to expand the playlist from the resource arrays and save it
     * afterwards. A playlist with this screen's name, modes and id is registered through
     * setLoadedPlaylist before the service starts. The result comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final String filename = "Audio574422_playlist.json";
        final Intent intent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio574422_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.name = "Audio574422/playlist_1014402_730153_574422";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        Audio574422_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574422_track_files);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574422_track_titles);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574422_track_descriptions);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574422_track_types);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows refresh progress now, or once the menu exists.
        showRefreshItem();
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_KEY_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";
    private static final String STATE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Binds the current playlist to the list, restores the saved scroll row and serves a pending
     * auto-play. The first call creates the adapter with this activity as click and context menu
     * listener; later calls only swap the playlist inside it.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574422));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // The scroll row comes from the activity's private preferences, written by
        // savePlaylistPosition; it is 0 when none was saved.
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
            int listIndex = savedValues.getInt(STATE_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a paused track from this playlist is never replaced. Example: service paused on this
        // playlist with autoPlayTrack 2: nothing plays, yet autoPlayTrack is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistLoaded = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                autoPlayPending = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistLoaded = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
                    playTrackAt(0);
                }
            }
        }
    }

    /**
     * Negative indexes are ignored; any other row starts playing.
     */
    @Override
    public final void onTrackClicked(int index) {
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays one row. The local playlist moves its current index first, then the service receives
     * this playlist and a play intent naming the row. Nothing is sent when the adapter has no item
     * at that row or the service is not connected.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // A null trackTitleView makes refreshPlayerUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;
            // Without a connection, the same intent is used to bind, and refreshPlayerUi then runs
            // from onServiceConnected instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Named preferences hold the shuffle and repeat modes as enum names. The list index, playback
     * state and current track live in the activity's own preferences from getPreferences.
     */
    private static final String APP_PREFERENCES = "com.velviren.japanmusic.jpop.animemusik.offline.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String STATE_KEY_LIST_INDEX = "listIndex";
    private static final String STATE_KEY_PLAYER_STATE = "playerState";
    private static final String STATE_KEY_CURRENT_TRACK = "currentTrack";

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, redraws the indicator, and
     * stores the mode name with commit, so the change is on disk before the method returns. A
     * non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to both playlists. Choosing SHUFFLE reshuffles the local playlist,
     * and also the service's unless isIdentical reports it the same as the local one, so a shared
     * object is shuffled only once. The mode name is stored as in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isIdentical(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor prefsEditor = settings.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Enum.valueOf never returns null and throws on
     * an unknown name, so the fallbacks below run only when getPlayerPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String value = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String value = settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, plus the playback state and current index when a
     * playlist exists. When no row is fully visible, for example in an empty list, NO_POSITION is
     * stored as 0.
     */
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }

        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == RecyclerView.NO_POSITION) {
            firstVisibleIndex = 0;
        }

        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                editor.putInt(STATE_KEY_LIST_INDEX, firstVisibleIndex);
                if (playlist != null) {
                    editor.putString(STATE_KEY_PLAYER_STATE, playlist.playbackState.name());
                    editor.putInt(STATE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds the options menu. With showShareItem, the share item is pinned to the toolbar with
     * its icon; otherwise it is removed. The refresh item stays only when needRefreshAction is
     * set, and a progress request made before the menu existed is replayed. Removing refresh
     * clears refreshMenuItem, so later requests are deferred again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the submenu items that match the stored modes. Example:
     * ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all, and OFF or any other
     * value checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; anything not marked handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The go-to-current-track action only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is stored before the expansion replaces the list.
                savePlaylistPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices apply only while a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop is sent to the service as an intent only when connected; the item counts as
            // handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing title, skipping the no_track
                // placeholder, and appends the URI of a remote item. Without a current service
                // track, it describes the local current item. Example: title "Song" on a remote
                // item gives the listening_to text for "Song", a space and the URI. If the text is
                // still empty, the app label is used.
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist matches the local one; it does not check whether anything
     * is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist());
    }

    /**
     * Fills the long-press menu for one row. Every entry carries the row index as item id and the
     * action as group id, and onContextItemSelected reads both back. Nothing is added for an
     * invalid index or when there is no playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        final AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENUGROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with telephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENUGROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(MENUGROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(MENUGROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENUGROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }

        // Cache and player entries, offered under the same tests onContextItemSelected applies.
        CacheItem entry = item != null && audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
        // A queued or running download offers cancel instead of the download entries; a pinned
        // entry offers removal.
        boolean downloading = entry.status == CacheItem.DownloadStatus.QUEUED || entry.status == CacheItem.DownloadStatus.DOWNLOADING;
        if (item != null && item.isDownloadable() && !item.source.isLive() && !entry.pinned && !downloading) {
            menu.add(MENUGROUP_PLAYLIST_START_DOWNLOAD, index, 0, R.string.audio_context_menu_start_download);
            menu.add(MENUGROUP_PLAYLIST_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(MENUGROUP_PLAYLIST_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
        }
        if (entry.pinned) {
            menu.add(MENUGROUP_PLAYLIST_REMOVE_DOWNLOAD, index, 0, R.string.audio_context_menu_remove_download);
        }
        // current is true when the service's playlist matches the local one and the row is the
        // local playlist's current index; playing adds that the service is playing. Play now is
        // offered for every row except the playing one, and pause only for it. Stop and rewind are
        // offered for the current row, playing or paused.
        boolean current = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        boolean playing = current && audioService.isPlaying();
        if (!playing) {
            menu.add(MENUGROUP_PLAYLIST_PLAY_NOW, index, 0, R.string.audio_context_menu_play_now);
        }
        if (playing) {
            menu.add(MENUGROUP_PLAYLIST_PAUSE, index, 0, R.string.audio_context_menu_pause);
        }
        if (current) {
            menu.add(MENUGROUP_PLAYLIST_STOP, index, 0, R.string.audio_context_menu_stop);
            menu.add(MENUGROUP_PLAYLIST_REWIND, index, 0, R.string.audio_context_menu_rewind);
        }
    }

    /**
     * Runs the action chosen in the track menu, taking the row from the item id and the action
     * from the group id; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;

        final int adapterIndex = menuItem.getItemId();
        if (adapterIndex == MENU_ITEM_ERROR) {
            return super.onContextItemSelected(menuItem);
        }

        final int menuGroup = menuItem.getGroupId();
        switch (menuGroup) {
            case MENUGROUP_TRACK_INFO:
                // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch
                // for it.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(adapterIndex);
                    if (item != null) {
                        item.source.isLive();
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case MENUGROUP_RINGTONE:
                // Setting a sound needs the system write-settings permission first and storage
                // access second. Each check continues into the next once granted, ending in
                // setAudioAs.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENUGROUP_RINGTONE, adapterIndex);
                    } else {
                        checkWriteSettingsPermission(MENUGROUP_RINGTONE, adapterIndex);
                    }
                }
                break;
            case MENUGROUP_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENUGROUP_NOTIFICATION, adapterIndex);
                    } else {
                        checkWriteSettingsPermission(MENUGROUP_NOTIFICATION, adapterIndex);
                    }
                }
                break;
            case MENUGROUP_ALARM:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(MENUGROUP_ALARM, adapterIndex);
                    } else {
                        checkWriteSettingsPermission(MENUGROUP_ALARM, adapterIndex);
                    }
                }
                break;
            case MENUGROUP_SHARE:
                if (shareEnabled) {
                    // The row's item is described with describeItem; a missing item or playlist
                    // gets an error toast instead of a share sheet.
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(adapterIndex);
                        if (item != null) {
                            String shareText = describeItem(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppLabel.getLabel(this, appLabelId));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            // Queues a download that starts playback when done. streamIntent plays the row with
            // this playlist's id and manager prefix, and carries a pending intent that reloads the
            // playlist file. The two PendingIntents get separate request codes from
            // RequestCodeGenerator. With a bound cache service the download is enqueued directly;
            // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same pending intent.
            case MENUGROUP_PLAYLIST_START_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(adapterIndex);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        int streamRequestCode = RequestCodeGenerator.next();

                        String title = item.title;
                        final Intent streamIntent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.audio.action.PLAY", null, this, AudioService.class);
                        streamIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TRACK_INDEX", adapterIndex);
                        streamIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            streamIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYLIST_ID", playlist.id);
                        }
                        streamIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio574422_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            streamIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TITLE", title);
                        }

                        final Intent playlistIntent = Audio574422_PlaylistManager.createLoadIntent(this, "Audio574422_playlist.json");
                        streamIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), playlistIntent, 0));

                        PendingIntent streamIntentPendingIntent = PendingIntent.getService(this, streamRequestCode, streamIntent, 0);
                        if (streamIntentPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false, true, streamIntentPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", item.uri);
                                serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY_INTENT", streamIntentPendingIntent);
                                startService(serviceIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without playback, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false.
            case MENUGROUP_PLAYLIST_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(adapterIndex);
                    if (item != null && item.isDownloadable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", item.uri);
                            serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case MENUGROUP_PLAYLIST_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(adapterIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Removes the cached copy through the bound service or a DELETE intent.
            case MENUGROUP_PLAYLIST_REMOVE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(adapterIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.FROM_URI", item.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Play next and play now both start the row at once.
            case MENUGROUP_PLAYLIST_PLAY_NEXT:
                playTrackAt(adapterIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case MENUGROUP_PLAYLIST_PLAY_NOW:
                playTrackAt(adapterIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the current row of the matching playlist and are sent to
            // the service as intents.
            case MENUGROUP_PLAYLIST_PAUSE:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case MENUGROUP_PLAYLIST_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // For the current row, the service seeks to 0 and the cache's stored progress is
            // reset. For other rows only the stored progress is reset, which needs the cache
            // service. The rows are redrawn when either happened.
            case MENUGROUP_PLAYLIST_REWIND:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(adapterIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(adapterIndex), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it, separately
     * from the menu group codes used for runtime permission requests.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Asks for external storage write access before setting a sound. The menu group and row are
     * stored first, because the rationale dialog and the permission request finish later. When
     * access is already granted, it calls setAudioAs at once and clears the pending values.
     */
    private void checkStoragePermission(int menuGroup, int itemId) {
        pendingPermissionType = menuGroup;
        pendingItemIndex = itemId;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the stored group as request code; the negative
                // button clears the pending request.
                DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionType);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = dialogInterface -> {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
                return;
            }
            // When no rationale is needed, the request goes out directly and
            // onRequestPermissionsResult continues with the stored row.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    menuGroup);
            return;
        }

        switch (menuGroup) {
            case MENUGROUP_RINGTONE:
                setAudioAs(itemId, TYPE_RINGTONE);
                break;
            case MENUGROUP_NOTIFICATION:
                setAudioAs(itemId, TYPE_NOTIFICATION_SOUND);
                break;
            case MENUGROUP_ALARM:
                setAudioAs(itemId, TYPE_ALARM_SOUND);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls onCancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener);
        permissionDialog.create().show();
    }

    /**
     * The request code is the menu group, which selects the sound kind; the stored row is used
     * only when the first result is granted. An empty result array, as when the request is
     * interrupted, sets nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENUGROUP_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, TYPE_RINGTONE);
                }
                break;
            }
            case MENUGROUP_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, TYPE_NOTIFICATION_SOUND);
                }
                break;
            }
            case MENUGROUP_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, TYPE_ALARM_SOUND);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Explains the need and, on OK, opens the system page for changing system settings for this
     * package. The answer arrives in onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE. Any other outcome clears the pending request.
     */
    private void checkWriteSettingsPermission(int menuGroup, int itemId) {
        pendingPermissionType = menuGroup;
        pendingItemIndex = itemId;

        DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    Uri uri = Uri.parse("package:com.velviren.japanmusic.jpop.animemusik.offline");
                    intent.setData(uri);
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                    break;
                default:
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                    break;
            }
        };

        DialogInterface.OnCancelListener onCancelListener = dialogInterface -> {
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for system settings, so writing counts
     * as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Receives fetched metadata. The task and pending item are cleared at once. The dialog work is
     * posted to the main thread, where the progress dialog is removed, the fields are filled, the
     * scroll position is reset and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata track) {
        trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, track);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Owner steps called by the track-info callbacks Audio574422TrackLoadListener, Audio574422TrackInfoListener,
     * Audio574422TrackInfoFallback and Audio574422TrackInfoFailure.
     */
    static void showTrackInfo(Audio574422 activity, AudioItem item, TrackMetadata track) {
        activity.showTrackInfo(item, track);
    }

    /**
     * Clears the same two fields as showTrackInfo, without showing anything.
     */
    static void clearTrackInfoState(Audio574422 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Resets the scroll so the next info dialog opens at the top.
     */
    static void prepareTrackInfoDialog(Audio574422 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void refreshTrackInfoViews(Audio574422 activity) {
    }

    /**
     * Builds the dialog texts for an item. Metadata that is null or is the TrackMetadata.empty()
     * instance yields only the item's title. Otherwise a non-empty song title is added after the
     * item title and two line separators, and the status, listener counts and bitrate are joined
     * into trackInfoShoutcast. Example: item "Radio" and song "Tune" give "Radio", two separators,
     * then "Tune".
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata track) {
        if (track != null && track != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + track.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int statusId = track.onlineFlag != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            trackInfoShoutcast =
                    getString(statusId) + newline +
                            getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, track.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, track.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, track.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always empty here, so onPrepareDialog hides those sections;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns false for a null URL or for the one stored in lastBadHtml.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its content view in trackInfoView, and OK
     * or cancel clear showingTrackInfo so a recreated screen does not show it again. Cancelling
     * the progress dialog aborts the fetch only while a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is filled only while the dialog is meant to be visible.
                if (!this.showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section shows its heading, rule and text only when its string is non-empty,
                // and hides all three otherwise; the same pattern repeats for album, year, status
                // and description.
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
                        // The saved scroll is applied in a posted runnable, so it runs after the
                        // new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        break;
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

                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Starts the fetch for the pending item. Live items use ShoutcastInfoTask, unless
                // their URL equals lastBadHtml, in which case the fallback callback is posted.
                // Asset items read their file from the app assets, and any other item goes through
                // RemoteTrackInfoTask. Without a pending item, the failure callback is posted.
                final AudioItem item = this.pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (isNewTrackInfo(item.uri)) {
                            this.pendingTrackInfoItem = item;

                            ShoutcastInfoTask.TrackLoadListener listener = new Audio574422TrackLoadListener(this, item);
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            this.trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            break;
                        }
                        uiHandler.post(new Audio574422TrackInfoFallback(this, item));
                        break;
                    }

                    this.pendingTrackInfoItem = item;

                    TrackInfoListener listener = new Audio574422TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String dir = playlist.folder;
                            // The playlist folder prefixes the asset path when set. Example:
                            // folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty folder
                            // opens "a.mp3".
                            String filename = dir != null && !"".equals(dir) ? dir + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        Toast.makeText(Audio574422.this, R.string.unable_to_open_audio_file, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                        break;
                    }

                    RemoteTrackInfoTask fileTask = new RemoteTrackInfoTask(listener);
                    this.trackInfoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    break;
                }
                if (uiHandler != null) {
                    uiHandler.post(new Audio574422TrackInfoFailure(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back from the settings screen: if writing is now allowed and a request is pending, the
     * storage check follows; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    checkStoragePermission(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony, while a missing manager counts as
     * having it.
     */
    private boolean hasTelephony() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Refuses with a toast when external storage is not mounted, there is no playlist, the row is
     * invalid, the item is a live stream, or a ringtone is wanted on a device without telephony.
     */
    private void setAudioAs(int itemId, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the sound kind; its
                    // outcome comes back as a RINGTONE_SET or ERROR broadcast.
                    Intent serviceIntent = new Intent(Audio574422.this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable name of a sound kind for messages; any other kind throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case TYPE_NOTIFICATION_SOUND:
                typeName = getString(R.string.notification_sound);
                break;
            case TYPE_ALARM_SOUND:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds share text for an item, wrapped in the listening_to string. Details in brackets
     * follow the title, separated by commas. Example: title "T", artist "A", no album and year "Y"
     * give "T (A, Y)", and a remote item then gets a space and its URI. Without a title the URI
     * alone is used, and with neither the text is empty.
     */
    private String describeItem(AudioItem item) {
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
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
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
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the local playlist to the service and asks it to play the local current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous goes to the service; otherwise only
            // the local cursor moves and the rows are redrawn. Next works the same way.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceCause.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes and shows the new state in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Listens for cache status changes, deletions and loads from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show the cache entries' state; a freshly loaded cache is also reconciled
            // with the files.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if ("com.velviren.japanmusic.jpop.animemusik.offline.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                runCacheSync();
            }
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service's playlist matches
     * the local one; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean currentPlaylist = isCurrentPlaylistPlaying();
            if (!currentPlaylist) {
                return;
            }

            if ("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.STATE");
                intent.getIntExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and zeroes the time.
                    // Stopped resets the bar and clears the title unless it shows the no_track
                    // placeholder. Playing refreshes all controls, and Paused shows play and
                    // starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows and reconciles the cache statuses, so the
                // current row shows PLAYING, STREAMING or PAUSED.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                runCacheSync();
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder. While the service is stopped, a
                // real title is replaced by an empty one when the title already shows something
                // other than the placeholder.
                String nowPlayingTitle = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
                    nowPlayingTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingTitle = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingTitle);
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title.
                String message = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    /**
     * Takes results from Audio574422_PlaylistManager. Loaded or expanded playlists replace the
     * local one, a missing saved playlist triggers an expansion, and expansion errors hide the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, since it compares the service's
                // playlist with the old one. It is true when the service has no playlist or its
                // playlist matches.
                boolean currentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                // The stored modes override whatever the loaded playlist carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio574422_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded playlist is saved back at once. Expanded ones are not, since the
                    // expand request already asked the manager to save after expanding.
                    savePlaylist();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // After the swap the controls are redrawn, and the blink resumes when the
                    // service is paused on this playlist.
                    refreshPlayerUi();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is built afresh by expansion.
                expandPlaylist();
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio574422_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not the manager had a playlist to hand back.
                hideRefreshItem();
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error needs handling here, to end the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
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

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers have already stored newPlaylist in the playlist field, so matchesObject
        // compares the service's list with the new playlist. When it is not that object and does
        // not match the new playlist either, the method returns and the service keeps its own
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.beginSync();

                if (!serviceList.matchesObject(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while its item is still the service's current
                    // item. Otherwise the item is searched in the new playlist, first as an item
                    // and then by URI. Example: a current track that moved from row 4 to row 7
                    // gives index 7. An index that is not valid in the new list is not applied.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSameItem(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's playback state, and the service then
                // receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both indicators are drawn from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Replaces a running cache sync with a new one.
     */
    private void runCacheSync() {
        // cancel(true) only asks the old task to stop. The task checks isCancelled between rows,
        // and its onPostExecute skips the redraw once cancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        CacheSyncTask task = new CacheSyncTask();
        task.activity = this;
        cacheTask = task;
        task.execute();
    }

    /**
     * Reconciles the cache entries of the playlist's tracks with the files on disk and with the
     * player's current track, on a background thread. doInBackground returns whether any entry
     * changed, and onPostExecute redraws the rows only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio574422 activity;

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... objects) {
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to reconcile.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return changed;
            }

            // The keep-cached and auto-download preferences are read once per run.
            boolean keepCached = CachePreferences.isStorageAvailable();
            boolean autoDownload = CachePreferences.isAutoDownload();

            // Without a player service, only the file checks run.
            if (activity.audioService == null) {
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.hasEntry(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A pinned entry stays pinned only while keeping cached files is
                            // allowed and its file still exists; otherwise it is unpinned. An
                            // unpinned DOWNLOADED entry is pinned when its file exists and reset
                            // to NONE when not; either way counts as a change.
                            if (cacheItem.pinned) {
                                boolean shouldPin = false;
                                if (keepCached && activity.audioCacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    shouldPin = new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                }
                                if (!shouldPin) {
                                    activity.audioCacheService.setPinned(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                                boolean shouldPin = false;
                                if (keepCached && activity.audioCacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    shouldPin = new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                }
                                if (shouldPin) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.DownloadStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                return changed;
            }

            // current tells whether the service plays this playlist. When it does not, currentItem
            // is AudioItem.empty(), and currentTrack matters only together with current.
            boolean current = activity.playlist.matches(activity.audioService.getPlaylist());
            AudioItem currentItem = current ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();

            int count = activity.playlist.size();
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    break;
                }
                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String url = item.uri;
                    boolean currentTrack = item.isSameTrack(currentItem);

                    if (activity.audioCacheService.hasEntry(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                        if (cacheItem.pinned) {
                            boolean shouldPin = false;
                            if (keepCached && activity.audioCacheService != null &&
                                    cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                shouldPin = new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                            }
                            if (!shouldPin) {
                                activity.audioCacheService.setPinned(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.status == CacheItem.DownloadStatus.DOWNLOADED) {
                            boolean shouldPin = false;
                            if (keepCached && activity.audioCacheService != null &&
                                    cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                shouldPin = new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                            }
                            if (shouldPin) {
                                activity.audioCacheService.setPinned(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.DownloadStatus.NONE);
                            }
                            changed = true;
                        }
                        // With auto-download on, a QUEUED entry of a downloadable, non-live track
                        // starts downloading. A PLAYING or STREAMING entry that is not the current
                        // track of this playlist becomes STOPPED.
                        CacheItem.DownloadStatus cacheItemStatus = cacheItem.status;
                        if (autoDownload && cacheItemStatus == CacheItem.DownloadStatus.QUEUED) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (cacheItemStatus == CacheItem.DownloadStatus.PLAYING ||
                                cacheItemStatus == CacheItem.DownloadStatus.STREAMING) {
                            if (!current || !currentTrack) {
                                activity.audioCacheService.setStatus(url, CacheItem.DownloadStatus.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current track's entry mirrors the player: STREAMING or PLAYING while
                    // playing, PAUSED while paused.
                    if (current && currentTrack) {
                        boolean isPlaying = false;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheItem.DownloadStatus.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.DownloadStatus.PLAYING);
                            }
                            isPlaying = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheItem.DownloadStatus.PAUSED);
                            isPlaying = true;
                        }
                        if (isPlaying) {
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Expands the refresh action to show progress if the menu exists; otherwise the request is
     * remembered for onCreateOptionsMenu. Example: onCreate calls this before any menu exists, so
     * the flag is set, and onCreateOptionsMenu calls this again to show the progress.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Collapses the refresh action if present and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play buttons. The seek bar is looked up again on each
     * call, and nothing happens when it is absent. While the service holds this playlist the
     * controls follow it; otherwise they return to the idle state and the rows are redrawn.
     */
    private void refreshPlayerUi() {
        SeekBar seekBar = this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingCurrentPlaylist = audioService != null && isCurrentPlaylistPlaying();

            if (playingCurrentPlaylist) {
                this.seekBar.setEnabled(true);
                boolean hasTrack = audioService.hasCurrentTrack();

                if (hasTrack) {
                    this.seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the title view must be found again,
                    // statusText is null, or it holds the no_track placeholder, so an error or
                    // status message stays.
                    if (this.trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second updater while playing.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek the service, and only while it holds this playlist; the
                // elapsed time follows the drag either way.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                };
                this.seekBar.setOnSeekBarChangeListener(listener);
                updatePlayButtons(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with a maximum age in milliseconds: 0 from
     * onCreate while track info is involved, otherwise DateUtils.DAY_IN_MILLIS, which is
     * 86,400,000. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds) {
        final String filename = "Audio574422_playlist.json";
        final Intent intent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.action.LOAD",
                null, this, Audio574422_PlaylistManager.class);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The playlist is registered with setLoadedPlaylist before the SAVE request is started.
     */
    private void savePlaylist() {
        final String filename = "Audio574422_playlist.json";
        final Intent intent = new Intent("com.velviren.japanmusic.jpop.animemusik.offline.Audio574422.PlaylistManager.action.SAVE",
                null, this, Audio574422_PlaylistManager.class);
        intent.putExtra("com.velviren.japanmusic.jpop.animemusik.offline.PlaylistManager.extra.FILENAME", filename);
        Audio574422_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when playing is requested and the service holds this playlist; otherwise
     * play shows. Example: playing true while the service plays another playlist still shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and gives it the active tint. SEQUENTIAL and any other
     * mode restore the plain shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * tint; OFF shows the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages show nothing.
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
     * The time and title setters look up their view once and reuse it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so the saved state and the title
        // comparisons follow the latest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Zeroes the bar and the elapsed time, looking up the bar if needed.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the blink and makes the time visible again, since the blinker may have left it hidden;
     * this runs only once the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Activity type reported for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Flags read by the superclass: no custom window color, not a detail screen, toolbar enabled.
     */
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
    protected void onUserLeaveHint() {
    }
}
