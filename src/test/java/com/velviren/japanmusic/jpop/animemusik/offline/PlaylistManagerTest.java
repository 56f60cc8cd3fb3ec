/*
 * Robolectric tests of the four playlist-manager services and of Audio574422's list, which depends
 * on one of them. A manager is started with an intent whose action is its prefix plus LOAD,
 * EXPAND, SAVE or CANCEL, and it answers with local broadcasts. One receiver records every answer
 * as a short name, adding the STATUS extra when present, and ask pairs those answers with the
 * status the manager reports afterwards. Saved files are written through Playlist.PlaylistFile and
 * then back-dated by editing their JSON, which is how the one-day freshness rule is tested. Some
 * tests stop the media host server to make fetching fail and start it again in a finally block.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import mediahost.MediaHostServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The playlist managers (issue 4): Audio574422's expandable list, and LOAD, EXPAND, SAVE and CANCEL of all four. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every manager's extras, such as FILENAME and STATUS.
     */
    private static final String EXTRA = AndroidHost.P + "PlaylistManager.extra.";
    private static final String FILE = "Audio574422_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), the age after which a saved list counts as
     * stale.
     */
    private static final long DAY = 86400000L;
    /**
     * Titles the expansion yields for Audio574422's list.
     */
    private static final List<String> SONGS = Arrays.asList("Stand-in Song One", "Stand-in Song Two");

    /** A manager, the static members its screen calls and its screen's prefix. */
    private static final class Manager {
        final Class<?> type;
        final Consumer<Playlist> set;
        final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;
        final String prefix;

        Manager(Class<?> t, Consumer<Playlist> s, Supplier<Playlist> g, Function<ContextWrapper, PlaylistStatus> st) {
            type = t;
            set = s;
            get = g;
            status = st;
            // The prefix comes from the class name with '_' turned into '.'. For example,
            // Audio574418_PlaylistManager gives P + "Audio574418.PlaylistManager.".
            prefix = AndroidHost.P + t.getSimpleName().replace('_', '.') + ".";
        }
    }

    /**
     * Audio574422's manager exposes its list through setLoadedPlaylist and getLoadedPlaylist; the
     * others use the current-playlist pair.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio574418_PlaylistManager.class, Audio574418_PlaylistManager::setCurrentPlaylist,
                Audio574418_PlaylistManager::getCurrentPlaylist, Audio574418_PlaylistManager::getStatus),
        new Manager(Audio574421_PlaylistManager.class, Audio574421_PlaylistManager::setCurrentPlaylist,
                Audio574421_PlaylistManager::getCurrentPlaylist, Audio574421_PlaylistManager::getStatus),
        new Manager(Audio574422_PlaylistManager.class, Audio574422_PlaylistManager::setLoadedPlaylist,
                Audio574422_PlaylistManager::getLoadedPlaylist, Audio574422_PlaylistManager::getStatus),
        new Manager(Audio574425_PlaylistManager.class, Audio574425_PlaylistManager::setCurrentPlaylist,
                Audio574425_PlaylistManager::getCurrentPlaylist, Audio574425_PlaylistManager::getStatus),
    };

    private final AndroidHost host = new AndroidHost();
    /** Every manager broadcast, in order, as "LOADED" for PLAYLIST_LOADED or "ERROR:STATUS". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : MANAGERS) {
            // All five broadcasts of all four managers go to one receiver, so a test hears
            // whichever manager answers.
            for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
                filter.addAction(m.prefix + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String action = intent.getAction();
                // Keeps the part after the last dot without PLAYLIST_. For example,
                // PLAYLIST_NOT_LOADED with status NOT_FOUND becomes NOT_LOADED:NOT_FOUND.
                String name = action.substring(action.lastIndexOf('.') + 1).replace("PLAYLIST_", "");
                heard.add(status == null ? name : name + ":" + status);
            }
        }, filter);
    }

    @Test
    public void firstStartExpandsTheM3uListShowsAndSavesIt() throws Exception {
        Audio574422 screen = Robolectric.buildActivity(Audio574422.class).setup().get();
        awaitLast("SAVED");
        // With no saved file the manager reports NOT_FOUND, expands the list and saves it; the
        // file then holds two items.
        assertEquals("[NOT_LOADED:NOT_FOUND, EXPANDED, SAVED]", heard.toString());
        assertEquals(SONGS, rows(screen));
        assertEquals(2, savedFile().getJSONArray("items").length());
    }

    @Test
    public void nextStartLoadsTheSavedFileWithoutFetching() throws Exception {
        ActivityController<Audio574422> first = Robolectric.buildActivity(Audio574422.class).setup();
        awaitLast("SAVED");
        heard.clear();
        // Destroying the first screen ends in another save. The server is then stopped so any
        // fetch on the next start would fail.
        first.pause().stop().destroy();
        awaitLast("SAVED");
        heard.clear();
        MediaHostServer.start().stop();
        try {
            Audio574422 next = Robolectric.buildActivity(Audio574422.class).setup().get();
            awaitLast("SAVED");
            // The next start loads the saved file and saves again, with no EXPANDED in between.
            assertEquals("[LOADED, SAVED]", heard.toString());
            assertEquals(SONGS, rows(next));
        } finally {
            MediaHostServer.start();
        }
    }

    @Test
    public void fileOlderThanADayIsExpandedAgain() throws Exception {
        // A file a day and a minute old is reported STALE and replaced by a fresh expansion with a
        // newer timestamp.
        saveList(DAY + 60000);
        long old = savedFile().getLong("timestamp");
        Audio574422 screen = Robolectric.buildActivity(Audio574422.class).setup().get();
        awaitLast("SAVED");
        assertEquals("[NOT_LOADED:STALE, EXPANDED, SAVED]", heard.toString());
        assertEquals(SONGS, rows(screen));
        assertTrue(savedFile().getLong("timestamp") > old);
    }

    @Test
    public void failedFetchEndsInTheScreensErrorHandling() throws Exception {
        MediaHostServer.start().stop();
        try {
            Audio574422 screen = Robolectric.buildActivity(Audio574422.class).setup().get();
            awaitLast("ERROR");
            // When expanding fails, the error status is kept, the refresh item is not left
            // expanded and no file is written.
            assertEquals("[NOT_LOADED:NOT_FOUND, ERROR:ERROR_EXPANDING]", heard.toString());
            assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio574422_PlaylistManager.getStatus(host.app));
            assertFalse(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
            assertFalse(host.app.getFileStreamPath(FILE).exists());
        } finally {
            MediaHostServer.start();
        }
    }

    @Test
    public void refreshReExpandsWithTheSpinnerOnTheItem() throws Exception {
        // A one-minute-old one-song file loads, so the list first shows only Saved Song.
        saveList(1000);
        Audio574422 screen = Robolectric.buildActivity(Audio574422.class).setup().get();
        awaitLast("SAVED");
        assertEquals(Arrays.asList("Saved Song"), rows(screen));
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        heard.clear();
        // Selecting refresh expands its action view while the list is fetched again, and collapses
        // it after the save.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        awaitLast("SAVED");
        assertEquals("[EXPANDED, SAVED]", heard.toString());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(SONGS, rows(screen));

        Audio574418 plain = Robolectric.buildActivity(Audio574418.class).setup().get();
        // Audio574418's toolbar has no refresh item.
        assertNull(menu(plain).findItem(R.id.refresh));
    }

    @Test
    public void eachManagerHandlesLoadExpandSaveAndCancel() throws Exception {
        for (Manager m : MANAGERS) {
            String name = m.type.getSimpleName() + ".json";
            // Each manager starts from an empty list.
            m.set.accept(new Playlist.PlaylistBuilder("owner", "Tones").build());
            List<String> answers = new ArrayList<>();
            // EXPAND fills the list from Audio574418's resource arrays.
            answers.add(ask(m, "EXPAND", new Intent()
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio574418_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio574418_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio574418_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio574418_track_types)));
            String expanded = describe(m.get.get());
            answers.add(ask(m, "SAVE", file(name)));
            // The current list is cleared before LOAD so the loaded list must come from the file;
            // a missing file gives NOT_FOUND.
            m.set.accept(null);
            answers.add(ask(m, "LOAD", file(name)));
            answers.add(ask(m, "LOAD", file("absent.json")));
            // After the CANCEL, the next LOAD and the EXPAND without extras must both end in
            // cancelled errors, as the expected list shows.
            host.app.startService(new Intent(m.prefix + "action.CANCEL", null, host.app, m.type));
            answers.add(ask(m, "LOAD", file(name)));
            answers.add(ask(m, "EXPAND", new Intent()));
            assertEquals(m.prefix, "[EXPANDED@EXPANDED, SAVED@SAVED, LOADED@FRESH, "
                    + "NOT_LOADED:NOT_FOUND@NOT_FOUND, ERROR:CANCELLED_LOADING@CANCELLED_LOADING, "
                    + "ERROR:CANCELLED_EXPANDING@CANCELLED_EXPANDING]", answers.toString());
            // The last expanded item is tone_c.wav with its title, description and type ASSET, and
            // no artist, album or year. The loaded list must then match the expanded one exactly.
            assertTrue(expanded, expanded.endsWith("[tone_c.wav, Third Tone, A short high tone., ASSET, , , ]"));
            assertEquals(expanded, describe(m.get.get()));
            // The static list is cleared so the next manager starts without it.
            m.set.accept(null);
        }
    }

    @Test
    public void loadStatusFollowsTheFilesAgeAndContent() throws Exception {
        Manager m = MANAGERS[2];
        List<String> answers = new ArrayList<>();
        // The ages are a minute under a day, a minute over, and a minute in the future. With
        // MAX_AGE_MILLISECS of a day only the first is FRESH; the future timestamp also counts as
        // STALE.
        for (long age : new long[] {DAY - 60000, DAY + 60000, -60000}) {
            saveList(age);
            answers.add(ask(m, "LOAD", file(FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
        }
        saveList(2 * DAY);
        // createLoadIntent sets no age limit here, so a two-day-old file still loads FRESH.
        answers.add(ask(m, "LOAD", Audio574422_PlaylistManager.createLoadIntent(host.app, FILE))); // any age
        // A truncated JSON file must make loading fail with ERROR_LOADING.
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        answers.add(ask(m, "LOAD", file(FILE)));
        assertEquals("[LOADED@FRESH, NOT_LOADED:STALE@STALE, NOT_LOADED:STALE@STALE, "
                + "LOADED@FRESH, NOT_LOADED:ERROR_LOADING@ERROR_LOADING]", answers.toString());
    }

    @Test
    public void playlistFileKeepsEveryKey() throws Exception {
        Playlist list = new Playlist.PlaylistBuilder("owner.Id", "List Name").expand(new String[] {"a.wav", "http://localhost/b.wav",
                "http://localhost/c"}, "A B C".split(" "), "dA dB dC".split(" "), "asset remote live".split(" ")).build();
        list.folder = "tones";
        list.description = "About";
        list.properties = "p=1";
        list.coverArt = "cover.png";
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Every list and item field gets a distinct value, so any key dropped by write or read
        // shows up in describe.
        for (int i = 0; i < list.size(); i++) {
            AudioItem item = list.getItem(i);
            item.artist = "Artist " + i;
            item.album = "Album " + i;
            item.year = "200" + i;
        }
        Playlist.PlaylistFile writer = new Playlist.PlaylistFile(list);
        writer.write(host.app, FILE);
        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        reader.read(host.app, FILE);
        // The timestamp stored on write comes back unchanged.
        assertEquals(writer.timestamp, reader.timestamp);
        assertEquals(describe(list), describe(reader.toPlaylist(host.app)));
    }

    /** Sends the action, waits for the answer and gives "ANSWERS@STATUS IN PREFERENCES". */
    private String ask(Manager m, String action, Intent extras) {
        // Only answers to this request are kept. The wait ends on the first answer and then runs
        // on, so further broadcasts from the same request are joined too.
        heard.clear();
        host.app.startService(new Intent(m.prefix + "action." + action, null, host.app, m.type).putExtras(extras));
        await(() -> !heard.isEmpty());
        return String.join(" ", heard) + "@" + m.status.apply(host.app);
    }

    private static Intent file(String name) {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    private void awaitLast(String name) {
        await(() -> !heard.isEmpty() && heard.get(heard.size() - 1).startsWith(name));
    }

    /** Runs the host until the condition holds (at most 10 s), then a little longer. */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; heard " + heard, System.currentTimeMillis() < end);
            host.run(20);
        }
        host.run(100);
    }

    /** Saves Audio574422's list with one track "Saved Song" through the file writer, dated AGE ms ago. */
    private void saveList(long age) throws Exception {
        Playlist list = new Playlist.PlaylistBuilder(Audio574422.class.getName(), "Audio574422/playlist_1014402_730153_574422")
                .expand(new String[] {"http://localhost:18574/audio/saved.wav"}, new String[] {"Saved Song"},
                        new String[] {""}, new String[] {"remote"}).build();
        // The file is written normally, then its timestamp is set back by age in the JSON so the
        // manager sees an older file.
        new Playlist.PlaylistFile(list).write(host.app, FILE);
        JSONObject json = savedFile().put("timestamp", System.currentTimeMillis() - age);
        Files.write(host.app.getFileStreamPath(FILE).toPath(), json.toString().getBytes("UTF-8"));
    }

    private JSONObject savedFile() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(host.app.getFileStreamPath(FILE).toPath()), "UTF-8"));
    }

    private static Menu menu(Activity screen) {
        // The toolbar's own menu, as the screen inflated it, so its action-view state is the real
        // one.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private static List<String> rows(Activity screen) {
        List<String> titles = new ArrayList<>();
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        return titles;
    }

    private static String describe(Playlist list) {
        // Lists every playlist field and then each item's fields, so two lists compare equal only
        // if every key matches.
        StringBuilder text = new StringBuilder(Arrays.asList(list.id, list.name, list.folder, list.description,
                list.properties, list.coverArt, list.shuffleMode, list.repeatMode).toString());
        for (int i = 0; i < list.size(); i++) {
            AudioItem item = list.getItem(i);
            text.append(Arrays.asList(item.uri, item.title, item.description, item.source, item.artist, item.album, item.year));
        }
        return text.toString();
    }
}
