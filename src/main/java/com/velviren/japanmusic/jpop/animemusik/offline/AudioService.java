/*
 * Plays tracks of the held Playlist through one MediaPlayer that is released and recreated for
 * each track, and reports state, track, now-playing text, position and errors through local
 * broadcasts. Start commands carry PLAY, PAUSE, STOP, PREVIOUS and NEXT, while bound screens call
 * setPlaylist, seekTo and the getters. A PLAY for a playlist that isn't held makes the service
 * wait: it remembers the request, sends the playlist's load intent, and then plays in
 * onPlaylistLoaded or gives up when the manager broadcasts a failure. Every state change is copied
 * into the playlist so its rows can show it.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the held playlist with a MediaPlayer and reports every change through local broadcasts.
 * The screens bind to it, hand it their Playlist and send PLAY, PAUSE, STOP, PREVIOUS and NEXT.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers both loading a track and waiting for a playlist.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String P = "com.velviren.japanmusic.jpop.animemusik.offline.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = P + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = P + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";

    /** The running instance, for the managers' static calls. */
    private static volatile AudioService instance;

    /** Index played by the next setPlaylist when auto-play is on. */
    public int startIndex;
    /**
     * One-shot: consumed by the next setPlaylist call that leaves a playlist held.
     */
    private boolean autoPlay;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by startItem and nulled on release; callbacks compare against it to ignore players that
     * were already replaced.
     */
    private MediaPlayer player;
    private AudioItem currentItem;

    /** A PLAY for a playlist not held yet: its id, index and title, while its manager loads it. */
    private String waitingPlaylistId;
    /**
     * endWait clears only the id and title, so this index survives until onPlaylistLoaded reads
     * it.
     */
    private int waitingIndex;
    private String waitingTitle;
    /**
     * Registered only while waiting; endWait unregisters it.
     */
    private BroadcastReceiver waitingReceiver;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Work posted from the managers' worker threads runs on the main thread, where start
        // commands also arrive.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first so a late onPlaylistLoaded finds no instance; the wait receiver is
        // unregistered before the player is released.
        instance = null;
        endWait();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            startItem(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceCause.MANUAL);
            startItem(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Called by a manager on its worker thread after loading a playlist; a PLAY waiting for this
     * playlist adopts and plays it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        // Nothing happens with no running instance; the check and playback run on the main
        // handler.
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist whose id differs from the awaited one, or that arrives after the
                    // wait has ended, is ignored.
                    if (playlist.id != null && playlist.id.equals(service.waitingPlaylistId)) {
                        // Read before endWait, so play starts the track the PLAY request asked
                        // for.
                        int index = service.waitingIndex;
                        service.endWait();
                        service.setPlaylist(playlist);
                        service.play(index);
                    }
                }
            });
        }
    }

    /**
     * Called by a manager with the expanded playlist. The screens hand it over with setPlaylist,
     * so nothing is needed here.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Holds the given instance. Another instance of the same list takes over the playback state;
     * a different list first stops what is playing.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Handing over the same instance again only triggers a pending auto-play.
        if (newPlaylist != playlist) {
            if (newPlaylist != null && newPlaylist.matches(playlist)) {
                // A matching list takes over the current state, so its rows show what the old
                // instance was playing, and the player keeps running.
                newPlaylist.playbackState = state;
            } else if (player != null) {
                // A different list stops the player first, so Stopped is written into the old list
                // before the new one is held.
                stop();
            }
            playlist = newPlaylist;
        }
        if (autoPlay && playlist != null) {
            autoPlay = false;
            // Example: startIndex 2 with auto-play on plays item 2 once a list arrives; an invalid
            // index falls back inside play.
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /** True while an item is prepared, that is Playing or Paused. */
    public boolean hasCurrentTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getPosition() {
        // -1 while stopped or preparing, when the player may not be prepared yet.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasCurrentTrack()) {
            player.seekTo(millis);
            // Broadcasts the requested position so screens update at once.
            sendPosition(millis);
        }
    }

    public String getNowPlayingText() {
        // While a playlist is awaited, the title sent with the PLAY request is shown.
        if (waitingTitle != null) {
            return waitingTitle;
        }
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A PLAY naming a playlist other than the held one waits for that playlist: the intent's load
     * request goes to its manager, which calls onPlaylistLoaded, or ends the wait with
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void handlePlay(Intent intent) {
        // A missing index gives -1, which play turns into the current item or item 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no playlist id, or the held list's id, playback starts from the held list at once.
        if (playlistId == null || (playlist != null && playlistId.equals(playlist.id))) {
            play(index);
            return;
        }
        // Ends an earlier wait and drops the current track before waiting for the new list.
        endWait();
        releasePlayer();
        currentItem = null;
        waitingPlaylistId = playlistId;
        waitingIndex = index;
        String title = intent.getStringExtra(EXTRA_TITLE);
        waitingTitle = title != null ? title : "";
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Without a manager prefix or load intent nothing can deliver the list, so the wait ends
        // at once in Stopped.
        if (prefix == null || loadIntent == null) {
            giveUpWait();
            return;
        }
        waitingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                giveUpWait();
            }
        };
        // Either of the manager's broadcasts, e.g. the prefix followed by "broadcast.ERROR", ends
        // the wait; success arrives through onPlaylistLoaded instead.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(waitingReceiver, filter);
        try {
            // The receiver is registered before the request is sent, so a failure broadcast sent
            // right away is still received.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            giveUpWait();
        }
    }

    private void endWait() {
        // Can be called repeatedly; it unregisters only while a receiver is held.
        if (waitingReceiver != null) {
            broadcastManager.unregisterReceiver(waitingReceiver);
            waitingReceiver = null;
        }
        waitingPlaylistId = null;
        waitingTitle = null;
    }

    /** The awaited playlist will not come: nothing is playing. */
    private void giveUpWait() {
        endWait();
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
    }

    /** Plays item index of the held list (its current item when index is invalid); resumes it when paused. */
    private void play(int index) {
        // Nothing happens with no list or an empty one.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: index -1 with a valid current index 3 plays item 3; if the current index is
            // invalid as well, item 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // The same track already playing, paused or preparing is not restarted; only a paused one
        // is resumed.
        if (player != null && state != PlaybackState.Stopped
                && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                sendPosition(player.getCurrentPosition());
            }
            return;
        }
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // A picked track starts a new play order, so repeat OFF stops once every track has played.
            playlist.setCurrentIndex(index);
            playlist.shuffle();
        }
        startItem(index);
    }

    /** Prepares item index of the held list from the start; onPrepared then starts it. */
    private void startItem(int index) {
        // With no list, or an index that gives no item, nothing changes.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // Ends any playlist wait and frees the previous player before creating the next, so at
        // most one player exists.
        endWait();
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setState(PlaybackState.Preparing);
        // Sent after the index and item are set, so receivers read the new track.
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        sendNowPlayingText();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer leaves closing the descriptor to the caller, and it can be closed
                // once setDataSource returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Prepares in the background; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A source that cannot be opened ends in Stopped with an ERROR broadcast.
            fail();
        }
    }

    private void pause() {
        // Only a playing track can pause; in any other state nothing changes and nothing is sent.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        endWait();
        releasePlayer();
        // No broadcast when already stopped.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that was released since, e.g. after a quick NEXT.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
            sendPosition(mp.getCurrentPosition());
        }
    }

    /** ONE_TRACK replays the track, ALL_TRACKS moves on and wraps, OFF stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        Playlist.RepeatMode mode = getRepeatMode();
        // With no playlist held, playback also stops; the other branches start a fresh player for
        // the chosen index.
        if (playlist == null || (mode == Playlist.RepeatMode.OFF && playlist.isLastInOrder())) {
            stop();
        } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
            startItem(playlist.getCurrentIndex());
        } else {
            playlist.next(Playlist.AdvanceCause.MANUAL);
            startItem(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(P + "broadcast.ERROR");
        // The message comes from string resources, for the screens to display.
        intent.putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.unable_to_open_audio_file));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulled so the identity checks in the player callbacks ignore the released player.
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so the adapter rows read the same state as the service.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void sendPosition(int millis) {
        Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
        intent.putExtra(P + "extra.SEEK_POSITION", millis);
        broadcast(intent);
    }

    /** Local broadcast with category DEFAULT, as the screens' filters expect. */
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
