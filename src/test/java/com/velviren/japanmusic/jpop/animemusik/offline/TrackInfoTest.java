/*
 * Tests the "Track info" context-menu action on three screen classes under Robolectric. Each case
 * tags an asset or URL in ShadowMediaMetadataRetriever, starts a screen, and picks the group-6
 * item from a track's context menu. It then waits for progress dialog 3 to close and info dialog 2
 * to open, and compares a pipe-joined rendering of the dialog. All waiting is polling, with
 * host.run called between checks. Two cases run ShoutcastInfoTask directly against a local
 * HttpServer to check how the /7.html status line is parsed and how failures are reported. The
 * fixed-URL cases need a host answering on localhost port 18574.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import mediahost.MediaHostServer;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Context-menu item "Track info" (group 6): progress dialog 3, then info dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Port 18574 is also the one the failed-status-page test rebinds after stopping
     * MediaHostServer, so these URLs and that test depend on the same host.
     */
    private static final String REMOTE = "http://localhost:18574/audio/remote.wav";
    private static final String SONG_ONE = "http://localhost:18574/audio/song1.wav";
    private static final String SONG_TWO = "http://localhost:18574/audio/song2.wav";
    /**
     * Every helper advances this one host, so a wait in one helper also lets work started by an
     * earlier step finish.
     */
    private final AndroidHost host = new AndroidHost();

    @Test
    public void assetTrackShowsItsTagsWithTitleAndDescription() throws Exception {
        tagAsset("tone_a.wav", METADATA_KEY_ARTIST, "Tone Artist");
        tagAsset("tone_a.wav", METADATA_KEY_ALBUM, "Tone Album");
        tagAsset("tone_a.wav", METADATA_KEY_YEAR, "1999");
        Dialog info = openInfo(start(Audio574418.class), 0);
        // The rendering reads title, artist, album, year, status section and description in that
        // order; "-" is the status section, hidden for a file track, while the three tags fill
        // their sections.
        assertEquals("First Tone|Tone Artist|Tone Album|1999|-|A short low tone.", shown(info));
    }

    @Test
    public void remoteTrackShowsTagsReadFromItsUrl() {
        tagUrl(REMOTE, METADATA_KEY_ARTIST, "Remote Artist");
        tagUrl(REMOTE, METADATA_KEY_ALBUM, "Remote Album");
        tagUrl(REMOTE, METADATA_KEY_YEAR, "2004");
        // Index 2 of this screen is the remote track; its tags are registered under the DataSource
        // that tagUrl builds from the URL and an empty header map.
        Dialog info = openInfo(start(Audio574425.class), 2);
        assertEquals("Remote Tone|Remote Artist|Remote Album|2004|-|A tone file to download.", shown(info));
    }

    @Test
    public void liveStreamShowsItsStatusLine() {
        String shown = shown(openInfo(start(Audio574425.class), 3));
        // The title text carries the current song after a blank line, and the status section is
        // several lines. Listener counts are matched as any digits, while the maximum of 32 and
        // the 128 kbps bitrate are fixed.
        assertTrue(shown, shown.matches("Live Stream\n\nStand-in Live Song\\|-\\|-\\|-\\|Stream online\n"
                + "Listeners: \\d+ \\(\\d+\\)\nPeak listeners: \\d+\nMaximum listeners: 32\nBitrate: 128 kbps"
                + "\\|A live stream\\."));
    }

    @Test
    public void failedStatusPageIsRememberedAcrossRecreationAndNotAskedAgain() throws Exception {
        // The stream's host answers /7.html with 404 for the first query only.
        MediaHostServer.start().stop();
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 18574), 0);
        failing.start();
        ActivityController<Audio574425> screen;
        try {
            screen = Robolectric.buildActivity(Audio574425.class).setup();
            host.run(500);
            // The failed query hides the status section, leaving only title and description.
            assertEquals("Live Stream|-|-|-|-|A live stream.", shown(openInfo(screen.get(), 3)));
        } finally {
            failing.stop(0);
            // The normal host is back before recreation, so a second query would now succeed; the
            // identical result after recreate proves the failure was kept, not fetched again.
            MediaHostServer.start();
        }
        screen.recreate();
        assertEquals("Live Stream|-|-|-|-|A live stream.", shown(openInfo(screen.get(), 3)));
    }

    @Test
    public void unreadableTrackShowsTitleAndDescriptionOnly() {
        // Opening SONG_ONE now throws, and index 0 of this screen is that song, so every tag
        // section stays hidden.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG_ONE, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        Dialog info = openInfo(start(Audio574422.class), 0);
        assertEquals("Stand-in Song One|-|-|-|-|Songs listed by the stand-in media server.", shown(info));
    }

    @Test
    public void progressDialogWithoutItemClosesWithFailureToast() {
        Audio574418 screen = start(Audio574418.class);
        screen.showDialog(3); // as the system re-shows a saved progress dialog after recreation
        // With no item chosen, the progress dialog must close itself; the toast and the missing
        // dialog 2 show it gave up instead of fetching.
        waitFor(() -> shadowOf(screen).getDialogById(3) == null);
        assertEquals("Track info is not available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void cancellingProgressDialogCancelsTheFetch() {
        Audio574422 screen = start(Audio574422.class);
        selectTrackInfo(screen, 1);
        Dialog progress = shadowOf(screen).getDialogById(3);
        // Read before the cancel so that the assertion below checks the task that was running when
        // the dialog was cancelled.
        TrackInfoTask task = screen.trackInfoTask;
        // The dialog's own cancel listener, run at once (Dialog.cancel() would post it behind a result).
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        assertTrue(task.isCancelled());
        // A full second lets any late result arrive; neither dialog may reappear.
        host.run(1000);
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
    }

    @Test
    public void sectionsWithNoTextAreHidden() throws Exception {
        tagAsset("tone_b.wav", METADATA_KEY_ALBUM, "Only Album");
        Dialog info = openInfo(start(Audio574425.class), 1);
        // Only the album tag exists, so the artist and year sections, headings included, are
        // hidden and render as "-".
        assertEquals("Second Tone|-|Only Album|-|-|A short middle tone.", shown(info));
    }

    @Test
    public void openDialogAndItsScrollSurviveRecreation() {
        // Thirty lines make the content taller than the ScrollView. Without that, scrollTo would
        // clamp to 0, and the position check after recreation would prove nothing.
        StringBuilder album = new StringBuilder("Disc 1");
        for (int i = 2; i <= 30; i++) {
            album.append("\nDisc ").append(i);
        }
        tagUrl(SONG_TWO, METADATA_KEY_ALBUM, album.toString());
        ActivityController<Audio574422> screen = Robolectric.buildActivity(Audio574422.class).setup();
        host.run(500);
        ScrollView scroll = openInfo(screen.get(), 1).findViewById(R.id.scrollview);
        scroll.scrollTo(0, 60);
        // Confirms the scroll took effect before recreation, so a 60 afterwards must come from
        // restored state.
        assertEquals(60, scroll.getScrollY());
        screen.recreate();
        // Robolectric does not restore managed dialogs; this is the system's part of recreation.
        screen.get().showDialog(2);
        Dialog restored = shadowOf(screen.get()).getDialogById(2);
        host.run(300);
        assertEquals("Stand-in Song Two|-|" + album + "|-|-|Songs listed by the stand-in media server.", shown(restored));
        assertEquals(60, ((ScrollView) restored.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusLineIsParsedIntoFields() throws Exception {
        StatusPage page = new StatusPage(200, "text/html", "<html><body>5,1,9,32,7,96,Song, Part &amp; Two &#233;</body></html>");
        // Trace: the six leading comma fields become current 5, online 1, peak 9, maximum 32,
        // unique 7 and bitrate 96. The remainder, commas kept, is the title, with &amp; and &#233;
        // decoded to "Song, Part & Two é".
        assertEquals("[5 1 9 32 7 96 Song, Part & Two \u00e9]", page.query().toString());
        page.server.stop(0);
    }

    @Test
    public void failedStatusPagesReportTheirCodeAndUrlThenEmptyMetadata() throws Exception {
        StatusPage page = new StatusPage(200, "text/html", "<html><body><p>It works!</p></body></html>");
        // Each failure lists "code url" and then the empty metadata; the List's toString joins
        // entries with ", ".
        String empty = ", " + TrackMetadata.empty() + "]";
        try {
            // A 200 page with no status line gives -1.
            assertEquals("[-1 " + page.url + empty, page.query().toString());
            page.reply = new Object[]{404, "text/plain", "Not found"};
            // Both a 404 and a 200 with a non-HTML type give -3.
            assertEquals("[-3 " + page.url + empty, page.query().toString());
            page.reply = new Object[]{200, "image/png", "PNG"};
            assertEquals("[-3 " + page.url + empty, page.query().toString());
        } finally {
            page.server.stop(0);
        }
        String unreachable = page.query().toString(); // another code, which the screens do not remember
        // Once the server is stopped, the connection itself fails and gives some other negative
        // code.
        assertTrue(unreachable, unreachable.matches("\\[-\\d+ .*") && !unreachable.matches("\\[-[13] .*")
                && unreachable.endsWith(page.url + empty));
    }

    /** A tiny stream host on a free port whose /7.html gives the reply the test sets. */
    private final class StatusPage {
        /**
         * Port 0 lets the system pick a free port, so these cases do not clash with the 18574
         * host.
         */
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        /**
         * Only /7.html is served, yet the task is given this /stream URL; the expected results
         * depend on the task asking the host's /7.html.
         */
        final String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        /**
         * Swapped by the test thread and read by the server's handler thread, hence volatile.
         */
        volatile Object[] reply;

        StatusPage(int status, String type, String body) throws Exception {
            reply = new Object[]{status, type, body};
            server.createContext("/7.html", exchange -> {
                byte[] bytes = ((String) reply[2]).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", (String) reply[1]);
                // The length is sent before the body, so it must be the byte count of the encoded
                // body, not the string length.
                exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        /** Runs a ShoutcastInfoTask for url; lists "code url" per error and each metadata, or its fields. */
        List<Object> query() {
            List<Object> results = new ArrayList<>();
            new ShoutcastInfoTask(new ShoutcastInfoTask.TrackLoadListener() {
                @Override
                public void onMetadataLoaded(TrackMetadata m) {
                    // The shared empty instance is kept as itself, so its toString appears in the
                    // list; real metadata is flattened to its seven fields.
                    results.add(m == TrackMetadata.empty() ? m : m.currentListeners + " " + m.onlineFlag + " "
                            + m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate
                            + " " + m.getSongTitle());
                }

                @Override
                public void onTrackLoadError(String url, int code) {
                    results.add(code + " " + url);
                }
            }).execute(url);
            // Errors start with "-". The wait ends only when the last entry is metadata, which
            // every case above expects after any error.
            waitFor(() -> results.size() > 0 && !results.get(results.size() - 1).toString().startsWith("-"));
            return results;
        }
    }

    private <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start and resume; the run that follows lets
        // its list load before a test picks an item.
        T activity = Robolectric.buildActivity(type).setup().get();
        host.run(500);
        return activity;
    }

    /** Selects "Track info" from the track's context menu, built as the list adapter builds it. */
    private void selectTrackInfo(Activity screen, int index) {
        // Rebuilds the menu on each poll and returns false, so waitFor runs the host again, until
        // the menu built for index has a group-6 item.
        waitFor(() -> {
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            ((AudioListAdapter.ContextMenuListener) screen).onCreateTrackContextMenu(menu, index);
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).getGroupId() == 6) {
                    screen.onContextItemSelected(menu.getItem(i));
                    return true;
                }
            }
            return false;
        });
        // Either dialog may be up by now, since the fetch can finish before this check.
        assertTrue(shadowOf(screen).getDialogById(3) != null || shadowOf(screen).getDialogById(2) != null);
    }

    private Dialog openInfo(Activity screen, int index) {
        selectTrackInfo(screen, index);
        // Dialog 2 must be showing and dialog 3 gone; the extra 100 ms run follows before the
        // dialog is read.
        waitFor(() -> shadowOf(screen).getDialogById(3) == null && shadowOf(screen).getDialogById(2) != null);
        host.run(100);
        return shadowOf(screen).getDialogById(2);
    }

    private void waitFor(BooleanSupplier condition) {
        // A wall-clock limit of 10 s; each failed check advances the host by 20 ms before the
        // next.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within 10 s");
            }
            host.run(20);
        }
    }

    /** The device's tags of an asset, keyed as the task opens it (by its offset in the package). */
    private void tagAsset(String asset, int key, String value) throws Exception {
        // Each openFd gives a new descriptor, so the descriptor is mapped to its offset, the only
        // part that stays the same between the test's opening and the task's.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = host.app.getAssets().openFd(asset);
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), key, value);
        fd.close();
    }

    private static void tagUrl(String url, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), key, value);
    }

    /** The dialog's title, then each section's text or "-" when hidden (heading and text go together). */
    private static String shown(Dialog dialog) {
        StringBuilder shown = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        int[] ids = {R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text, R.id.year_heading,
                R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text, R.id.description_heading, R.id.description_text};
        for (int i = 0; i < ids.length; i += 2) {
            TextView text = dialog.findViewById(ids[i + 1]);
            // A heading and its text must share visibility. Each pair then adds its text, or "-"
            // when hidden; for example, a hidden artist section adds "|-".
            assertEquals(dialog.findViewById(ids[i]).getVisibility(), text.getVisibility());
            shown.append('|').append(text.getVisibility() == View.VISIBLE ? text.getText() : "-");
        }
        return shown.toString();
    }
}
