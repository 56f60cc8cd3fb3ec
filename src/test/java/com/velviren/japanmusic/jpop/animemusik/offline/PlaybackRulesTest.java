/*
 * Robolectric tests of the rules under AudioService and Playlist: index moves and wrapping,
 * shuffle order, what repeat mode does at a track's end, the service's state and broadcast order,
 * and the time formatter. Commands reach the service through onStartCommand with a track-index
 * extra, and the main looper is advanced to let tracks run out. Every service broadcast is
 * recorded as its short action name followed by its extra values, skipping extras whose key ends
 * in PLAYER_TYPE, so whole sequences compare as one string.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.*;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.*;

import static com.velviren.japanmusic.jpop.animemusik.offline.Playlist.RepeatMode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules the playback jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private static final String P = AndroidHost.P;
    private final AndroidHost host = new AndroidHost();
    /**
     * The service comes from the host once per test instance; setPlaylist hands it the list each
     * test works on.
     */
    private final AudioService service = host.service(AudioService.class);
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : "STATE_CHANGED NOW_PLAYING_TEXT_CHANGED POSITION_CHANGED TRACK_CHANGED ERROR".split(" ")) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Drops P plus the ten characters of "broadcast.", leaving names such as
                // STATE_CHANGED.
                String line = intent.getAction().substring(P.length() + 10);
                for (String key : intent.getExtras() != null ? intent.getExtras().keySet() : new HashSet<String>()) {
                    line += key.endsWith("PLAYER_TYPE") ? "" : " " + intent.getExtras().get(key);
                }
                broadcasts.add(line);
            }
        }, filter);
    }

    @Test
    public void indexMovesAndWrapping() {
        Playlist list = playlist(), other = playlist();
        list.next(Playlist.AdvanceCause.MANUAL); // from -1 to the first
        list.previous(); // wraps to the last
        int last = list.getCurrentIndex();
        list.next(Playlist.AdvanceCause.MANUAL); // wraps to the first
        other.previous(); // from -1 to the last
        // The list has four tracks. previous from 0 wraps to 3, next from 3 wraps to 0, and a
        // fresh list's previous goes straight to 3.
        assertEquals("3 0 3", last + " " + list.getCurrentIndex() + " " + other.getCurrentIndex());
    }

    @Test
    public void shuffleOrderFromPickedTrackVisitsEachOnce() {
        for (int round = 0; round < 8; round++) {
            Playlist list = playlist();
            list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // Shuffling before a track is picked must still let playback begin at the picked
            // index.
            list.shuffle(); // shuffle turned on before a track is picked
            service.setPlaylist(list);
            // round % 4 picks each of the four tracks twice over eight rounds.
            send(service.getPlayAction(), round % 4);
            List<Integer> order = new ArrayList<>();
            while (service.isPlaying() && order.size() < 5) {
                order.add(list.getCurrentIndex());
                // Three seconds lets the current track end so the service moves on. The loop stops
                // when playback stops or five indices are collected, so a fifth entry would reveal
                // a repeat.
                advance(3000);
            }
            // starts at the picked track, plays each once, and (repeat off) stops after the last
            assertEquals(round % 4 + " 4 [0, 1, 2, 3]", order.get(0) + " " + order.size() + " " + new TreeSet<>(order));
        }
    }

    @Test
    public void repeatModeAtEnd() {
        service.setPlaylist(playlist());
        // Each case stops, sets the mode, plays the index and advances 3.5 s. From track 0 with
        // repeat off, playback is on track 1 and 500 in. From the last track it stops at position
        // -1. ONE_TRACK restarts track 3, and ALL_TRACKS wraps to 0.
        assertEquals("Playing 1 500", playToEnd(0, OFF));
        assertEquals("Stopped 3 -1", playToEnd(3, OFF));
        assertEquals("Playing 3 500", playToEnd(3, ONE_TRACK));
        assertEquals("Playing 0 500", playToEnd(3, ALL_TRACKS));
    }

    @Test
    public void serviceStatesAndBroadcasts() {
        Playlist list = playlist();
        service.setPlaylist(list);
        // Starting track 0 broadcasts Preparing, the track change, its text, Playing and position
        // 0, in that order.
        send(service.getPlayAction(), 0);
        assertEquals("[STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED First Tone, "
                + "STATE_CHANGED Playing, POSITION_CHANGED 0]", broadcasts.toString());
        broadcasts.clear();
        // Pause then play resumes at the seeked 1500 instead of restarting.
        service.seekTo(1500);
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 0);
        assertEquals("1500 Playing", service.getPosition() + " " + list.playbackState);
        send(service.getStopAction(), -1);
        // Stop resets the position to -1.
        assertEquals("-1 Stopped", service.getPosition() + " " + list.playbackState);
        // With the folder renamed, track 1 cannot open. The service goes Preparing, announces the
        // track and its text, then broadcasts Stopped and an ERROR carrying the message.
        list.folder = "missing"; // an item that fails to open
        send(service.getPlayAction(), 1);
        assertEquals("[POSITION_CHANGED 1500, STATE_CHANGED Paused, STATE_CHANGED Playing, POSITION_CHANGED 1500, "
                + "STATE_CHANGED Stopped, STATE_CHANGED Preparing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Second Tone, "
                + "STATE_CHANGED Stopped, ERROR Could not open the audio file.]", broadcasts.toString());
    }

    @Test
    public void timeFormatterRules() {
        String times = "";
        // Minutes are unpadded and seconds two digits, with hours only when there are any. Seconds
        // are cut rather than rounded (59999 gives 0:59), and a negative time shows 0:00.
        for (int millis : new int[] {0, 59999, 605000, 3600000, 7384000, -5000}) {
            times += " " + TimeFormatter.format(millis);
        }
        assertEquals(" 0:00 0:59 10:05 1:00:00 2:03:04 0:00", times);
    }

    private Playlist playlist() {
        return new Playlist.Builder(host.app).loadFromResources(host.app, R.array.Audio574425_track_files,
                R.array.Audio574425_track_titles, R.array.Audio574425_track_descriptions,
                R.array.Audio574425_track_types).build();
    }

    private void send(String action, int index) {
        // The index travels as the TRACK_INDEX extra, with -1 where the action needs no track;
        // after each command the host runs briefly so broadcasts are delivered.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        host.run(50);
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run(50);
    }

    private String playToEnd(int index, Playlist.RepeatMode mode) {
        send(service.getStopAction(), -1);
        service.setRepeatMode(mode);
        send(service.getPlayAction(), index);
        advance(3500);
        return service.getPlaybackState() + " " + service.getPlaylist().getCurrentIndex() + " " + service.getPosition();
    }
}
