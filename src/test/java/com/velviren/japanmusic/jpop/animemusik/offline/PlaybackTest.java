/*
 * UI-level Robolectric tests that drive the playback screens (Audio574418, Audio574422 and
 * Audio574425) by tapping rows, clicking bar buttons and selecting options-menu items. Each test
 * then checks AudioService's state and what the bar and rows show. start builds a screen and waits
 * until its list has rows, and tap waits until the service plays the tapped item. click and select
 * run the host briefly after acting so broadcasts reach the views. advance moves the main looper's
 * clock, which is how tracks end and how the paused time blinks.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The playback jobs, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AndroidHost host = new AndroidHost();
    private final AudioService service = host.service(AudioService.class);
    private ActivityController<? extends Activity> screen;
    /**
     * The current screen's activity, replaced whenever a test recreates it.
     */
    private Activity a;

    @Test
    public void listShowsTracksAndMarksCurrent() {
        start(Audio574422.class);
        // Exactly two rows, checked by title.
        assertEquals("2 Stand-in Song One, Stand-in Song Two", rows().getChildCount() + " "
                + text(row(0), R.id.audio_row_title) + ", " + text(row(1), R.id.audio_row_title));
        tap(1);
        // Only the current row shows a state icon. icon gives 0 for a hidden view, so row 0 shows
        // none; row 1 shows the play drawable while playing and the pause drawable once paused.
        assertEquals(0, icon(row(0).findViewById(R.id.audio_row_state)));
        assertEquals(android.R.drawable.ic_media_play, icon(row(1).findViewById(R.id.audio_row_state)));
        click(R.id.pause);
        assertEquals(android.R.drawable.ic_media_pause, icon(row(1).findViewById(R.id.audio_row_state)));
    }

    @Test
    public void tappingARowPlaysIt() {
        start(Audio574425.class);
        tap(2);
        // Row 2 is the remote track, so playing it streams.
        assertTrue(service.isStreaming() && text(R.id.track_title).equals("Remote Tone"));
    }

    @Test
    public void barButtons() {
        start(Audio574418.class);
        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.pause));
        advance(1000);
        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play));
        click(R.id.play);
        // Position must be within 200 of the 1000 played before the pause.
        assertEquals(1000, service.getPosition(), 200); // resumed
        click(R.id.next);
        assertEquals("Second Tone", text(R.id.track_title));
        click(R.id.prev);
        assertTrue(service.isPlaying() && text(R.id.track_title).equals("First Tone"));
    }

    @Test
    public void seekBarDragSeeks() {
        start(Audio574422.class);
        tap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // A press and release at the bar's horizontal middle seeks to about half of the 3 s track.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, 1, 0));
        host.run(50);
        assertEquals(1500, service.getPosition(), 200); // the middle of 3 s
        // The current-time label must match the bar's progress as formatted.
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void barFollowsBroadcasts() {
        start(Audio574425.class);
        tap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertEquals("First Tone 0:03 3000", text(R.id.track_title) + " " + text(R.id.time_total) + " " + bar.getMax());
        // After the track ends, the next one starts by itself, the bar restarts near zero and
        // pause stays shown.
        advance(3500); // the track ends and the service moves on by itself
        assertTrue(text(R.id.track_title).equals("Second Tone") && bar.getProgress() <= 1000 && shown(R.id.pause));
        click(R.id.pause);
        // While paused, the current-time label flips visibility within half a second.
        boolean visible = shown(R.id.time_current);
        advance(500); // the current time blinks
        assertTrue(shown(R.id.play) && !shown(R.id.pause) && visible != shown(R.id.time_current));
    }

    @Test
    public void repeatModeDecidesAtEnd() {
        start(Audio574418.class);
        // Row 2 is the last track. With repeat all its end wraps to First Tone; with repeat off
        // the same end stops and shows play.
        select(R.id.repeat_mode_all);
        tap(2);
        advance(3500);
        assertEquals("First Tone", text(R.id.track_title));
        select(R.id.repeat_mode_off);
        tap(2);
        advance(3500);
        assertTrue(service.isStopped() && shown(R.id.play));
    }

    @Test
    public void modeButtonsWithToasts() {
        start(Audio574425.class);
        // The shuffle button toggles on then off; the repeat button then cycles through one track,
        // all tracks and off. Each click's toast is paired with the modes read from the service.
        String[] expected = {"Shuffle on: SHUFFLE OFF", "Shuffle off: SEQUENTIAL OFF", "Repeating this track: SEQUENTIAL "
                + "ONE_TRACK", "Repeating all tracks: SEQUENTIAL ALL_TRACKS", "Repeat off: SEQUENTIAL OFF"};
        for (int i = 0; i < expected.length; i++) {
            click(i < 2 ? R.id.indicator_shuffle : R.id.indicator_repeat);
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast() + ": " + modes());
        }
    }

    @Test
    public void modeSubMenus() {
        start(Audio574422.class);
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals("SHUFFLE ONE_TRACK", modes());
    }

    @Test
    public void modesKeptAcrossScreens() {
        start(Audio574418.class);
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // Modes set on one screen must still be in force on another after the first is destroyed.
        screen.pause().stop().destroy();
        start(Audio574425.class);
        tap(0);
        assertEquals("SHUFFLE ONE_TRACK", modes());
    }

    @Test
    public void shareSendsText() {
        start(Audio574422.class);
        select(R.id.share);
        // Without a current track the shared text is generic; once a track plays it names the
        // track and its uri.
        assertEquals("SEND: Listening to Anime Music Offline", sharedText());
        tap(0);
        select(R.id.share);
        assertEquals("SEND: Listening to Stand-in Song One http://localhost:18574/audio/song1.wav", sharedText());
    }

    @Test
    public void stopStopsTheService() {
        start(Audio574418.class);
        tap(0);
        select(R.id.stop);
        // Stop from the menu leaves no current track and puts play back on the bar.
        assertTrue(service.isStopped() && !service.hasCurrentTrack() && shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void goToCurrentTrackToast() {
        start(Audio574418.class);
        select(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "land")
    public void recreationKeepsStateAndRebinds() {
        start(Audio574425.class);
        click(R.id.indicator_repeat);
        tap(1);
        // Row 1 is scrolled to the top, and the scroll must have really moved before the screen is
        // recreated.
        a.findViewById(R.id.recycler).scrollTo(0, row(1).getTop());
        int scrollY = a.findViewById(R.id.recycler).getScrollY();
        assertTrue(scrollY > 0);
        // Recreation in landscape must keep the scroll, the repeat-one indicator and the playing
        // track, with the bar bound again.
        a = screen.recreate().get();
        host.run(100);
        assertEquals(scrollY, a.findViewById(R.id.recycler).getScrollY());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(a.findViewById(R.id.indicator_repeat)));
        assertTrue(service.isPlaying() && shown(R.id.pause) && text(R.id.track_title).equals("Second Tone"));
    }

    @Test
    public void autoPlayTrackPlaysOnceNotAgainAfterRotation() {
        // The AutoPlayTrack extra makes the screen play track 1 on creation. After a stop,
        // recreating with the same intent must not start it again.
        screen = Robolectric.buildActivity(Audio574425.class,
                new Intent(host.app, Audio574425.class).putExtra("AutoPlayTrack", 1)).setup();
        a = screen.get();
        await(() -> service.isPlaying() && service.getCurrentItem() == service.getPlaylist().getItem(1));
        select(R.id.stop);
        a = screen.recreate().get();
        host.run(200);
        assertTrue(service.isStopped());
    }

    @Test
    public void pausedBlinkStopsWhileTheScreenIsAwayAndResumesOnReturn() {
        start(Audio574422.class);
        tap(0);
        click(R.id.pause);
        View time = a.findViewById(R.id.time_current);
        // While the screen is stopped the blink halts with the label visible across two
        // half-second steps; after start and resume it toggles again.
        screen.pause().stop();
        boolean[] shown = new boolean[2];
        for (int i = 0; i < 2; i++) {
            advance(500);
            shown[i] = time.getVisibility() == View.VISIBLE;
        }
        assertTrue(shown[0] && shown[1]);
        screen.start().resume();
        host.run(100);
        advance(500);
        boolean before = shown(R.id.time_current);
        advance(500);
        assertTrue(before != shown(R.id.time_current));
    }

    private void start(Class<? extends Activity> type) {
        screen = Robolectric.buildActivity(type).setup();
        a = screen.get();
        await(() -> rows().getChildCount() > 0); // Audio574422 expands its list first
    }

    private void await(BooleanSupplier condition) {
        // Each failed check runs the host one short step; ten seconds of wall-clock time ends the
        // wait.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); host.run(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run(50);
    }

    private void tap(int index) {
        row(index).performClick();
        // The wait compares instances, so the service must play exactly the list's item at that
        // index.
        await(() -> service.isPlaying() && service.getCurrentItem() == service.getPlaylist().getItem(index));
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.run(100);
    }

    private Menu menu() {
        // A throwaway PopupMenu is filled by the activity's own create and prepare callbacks, so
        // check marks reflect the current modes.
        Menu menu = new PopupMenu(a, a.findViewById(R.id.toolbar)).getMenu();
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(int id) {
        // Items are found by id in a freshly built menu every time.
        a.onOptionsItemSelected(menu().findItem(id));
        host.run(100);
    }

    private String sharedText() {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Drops the 22-character "android.intent.action." prefix, so the SEND action reads as
        // SEND.
        return intent.getAction().substring(22) + ": " + intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String modes() {
        return service.getShuffleMode() + " " + service.getRepeatMode();
    }

    private ViewGroup rows() {
        // Rows are the children of the recycler's first child view.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.recycler)).getChildAt(0);
    }

    private View row(int index) {
        return rows().getChildAt(index);
    }

    private static int icon(View view) {
        // A hidden view gives 0; otherwise the result is the resource id the drawable was created
        // from.
        return view.isShown() ? shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() : 0;
    }

    private String text(int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).isShown();
    }
}
