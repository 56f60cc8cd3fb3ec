/*
 * Robolectric tests of the offline cache for the remote track in Audio574425's list. Most tests
 * build the screen, open the track row's context menu as a long press would, and check which menu
 * groups are offered. They then check what selecting a group does to the cache entry, to the file
 * under the app's external "audio" folder and to the downloading notification. The cache-map
 * registry in AudioCacheService is static, so it is cleared before and after each test, and every
 * test starts like a new process. waitFor steps the host until a condition holds or ten seconds
 * pass. The last three tests use AudioCacheMap directly: status changes, merging two maps, and
 * writing then reading a map.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline cache of Audio574425's remote track, driven through the row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Key of the remote track's cache entry; the download tests wait on the entry under this uri.
     */
    private static final String REMOTE = "http://localhost:18574/audio/remote.wav";
    /**
     * Position of the remote track, used both for the adapter item and for the child view whose
     * context menu is built.
     */
    private static final int ROW = 2;

    private AndroidHost host;
    private ActivityController<Audio574425> screen;

    @Before
    public void newProcess() {
        // Clearing the registry first lets startScreen treat the re-registration of
        // "audio_cache.dat" as the sign that the screen has reached the cache; the restart test
        // also calls this method mid-test to simulate a new process.
        forgetCacheMaps();
        host = new AndroidHost();
    }

    /** The registry of cache maps is static: a new process starts without it. */
    @After
    public void forgetCacheMaps() {
        // Registering null for each name is how both maps are forgotten here: the shared cache and
        // the per-screen file that the restart test merges.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService.registerCacheMap("Audio574425_cache.dat", null);
    }

    private void startScreen() {
        // setup() takes the activity through create, start and resume. The wait that follows
        // matters because every test reads cache entries right after.
        screen = Robolectric.buildActivity(Audio574425.class).setup();
        waitFor(() -> AudioCacheService.findCacheMap("audio_cache.dat") != null);
    }

    private void waitFor(BooleanSupplier condition) {
        // Wall-clock limit of ten seconds; each failed check lets the host run one short step
        // before checking again.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(20);
        }
    }

    private AudioItem track() {
        // Tests change this item's uri to point the same row and menu at other addresses.
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        return ((AudioListAdapter) list.getAdapter()).getItem(ROW);
    }

    /** The remote row's context menu, built as a long press builds it. */
    private List<MenuItem> menu() {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // A fresh builder on every call means the offered groups reflect the entry's current
        // state, not an earlier menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        ((ViewGroup) list.getChildAt(0)).getChildAt(ROW).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    /**
     * Actions are told apart by group id, not item id; a group counts as offered when any item
     * carries it.
     */
    private boolean offered(int group) {
        for (MenuItem item : menu()) {
            if (item.getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first item of the group is selected, and the activity must report it handled; a
     * group that is not offered fails the test.
     */
    private void select(int group) {
        for (MenuItem item : menu()) {
            if (item.getGroupId() == group) {
                assertTrue(screen.get().onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("group " + group + " not offered");
    }

    private CacheItem entry(String uri) {
        return host.service(AudioCacheService.class).getCacheItem(uri);
    }

    private File cachedFile(String uri) {
        // getFilePath turns the entry's stored path into a full path; the download test shows it
        // lands in the external "audio" folder.
        return new File(host.service(AudioCacheService.class).getFilePath(entry(uri).filePath));
    }

    private boolean downloadNotificationShown() {
        // A download counts as shown while any notification still posted has the
        // status_downloading string as its title.
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = host.app.getString(R.string.status_downloading);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return true;
            }
        }
        return false;
    }

    private void assertDownloadable() {
        // The state of a track not on disk: groups 11 (download and play) and 12 (download) are
        // offered, and 13 (cancel) and 19 (remove) are not.
        assertTrue(offered(11) && offered(12));
        assertFalse(offered(13) || offered(19));
    }

    @Test
    public void download() {
        startScreen();
        assertDownloadable();
        // Group 12 starts a plain download. The notification must appear at once and be gone once
        // the entry reaches DOWNLOADED.
        select(12);
        assertTrue(downloadNotificationShown());
        waitFor(() -> entry(REMOTE).status == CacheItem.DownloadStatus.DOWNLOADED);
        // A finished download is pinned. From then on removal (19) is offered and all download
        // groups are hidden.
        assertTrue(entry(REMOTE).pinned);
        File file = cachedFile(REMOTE);
        assertEquals(new File(host.app.getExternalFilesDir(null), "audio"), file.getParentFile());
        // The file must be longer than 44 bytes.
        assertTrue(file.length() > 44);
        assertFalse(downloadNotificationShown());
        assertTrue(offered(19));
        assertFalse(offered(11) || offered(12) || offered(13));
        // Asking again for a uri already on disk still returns true, but it must not post a new
        // downloading notification even after the host runs on.
        assertTrue(host.service(AudioCacheService.class).download(REMOTE)); // already on disk
        host.run(100);
        assertFalse(downloadNotificationShown());
    }

    @Test
    public void downloadAndPlay() {
        startScreen();
        // Group 11 downloads and then plays. The player must end up on the remote uri, with the
        // entry still pinned.
        select(11);
        AudioService player = host.service(AudioService.class);
        waitFor(() -> player.isPlaying());
        assertEquals(REMOTE, player.getCurrentItem().uri);
        assertTrue(entry(REMOTE).pinned);
    }

    @Test
    public void downloadAndPlayWhileAnotherListPlays() {
        // Another screen starts playback and is destroyed while the service keeps playing, so the
        // download-and-play request must take over a player busy with a different list.
        AudioService player = host.service(AudioService.class);
        ActivityController<Audio574418> other = Robolectric.buildActivity(Audio574418.class).setup();
        other.get().findViewById(R.id.play).performClick();
        waitFor(player::isPlaying);
        other.pause().stop().destroy();
        startScreen();
        select(11);
        waitFor(() -> player.isPlaying() && REMOTE.equals(player.getCurrentItem().uri));
    }

    @Test
    public void cancelDownload() {
        // Cancelling right after starting must leave the entry CANCELLED and unpinned, with no
        // file and no notification, and the row must offer downloading again.
        startScreen();
        select(12);
        select(13);
        waitFor(() -> entry(REMOTE).status == CacheItem.DownloadStatus.CANCELLED);
        assertFalse(entry(REMOTE).pinned);
        assertFalse(cachedFile(REMOTE).exists());
        assertFalse(downloadNotificationShown());
        assertDownloadable();
    }

    @Test
    public void removeDownload() {
        startScreen();
        select(12);
        waitFor(() -> entry(REMOTE).pinned);
        // The file is captured while the entry is pinned so its deletion can be checked after
        // removal.
        File file = cachedFile(REMOTE);
        select(19);
        waitFor(() -> !entry(REMOTE).pinned);
        assertFalse(file.exists());
        // Removal returns the entry to READY rather than dropping it.
        assertEquals(CacheItem.DownloadStatus.READY, entry(REMOTE).status);
        assertDownloadable();
    }

    @Test
    public void failedDownloadsEndAsErrors() {
        startScreen();
        // Both addresses must end the download in ERROR, with nothing pinned, kept on disk or
        // notified, and with downloading offered again.
        String[] failing = {"http://localhost:18574/page.html", "http://localhost:18574/audio/missing"};
        for (String uri : failing) {
            // Changing the item's uri reuses the same row and menu for each failing address.
            track().uri = uri;
            select(12);
            waitFor(() -> entry(uri).status == CacheItem.DownloadStatus.ERROR);
            assertFalse(uri, entry(uri).pinned || cachedFile(uri).exists());
            assertFalse(uri, downloadNotificationShown());
            assertDownloadable();
        }
    }

    private void writeCache(String name, String uri, String fileName) throws IOException {
        // A map with no deletion callback and one downloaded entry is written in the map's own
        // format to the app's private files.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(uri, CacheItem.DownloadStatus.DOWNLOADED);
        map.setDownloaded(uri, true);
        map.setPath(uri, fileName);
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Test
    public void cacheKeptAcrossStartsAndOldFileMergedOnce() throws IOException {
        // An empty old1.wav is placed in the external audio folder and recorded in the per-screen
        // file, as an earlier run would have left it.
        File audio = new File(host.app.getExternalFilesDir(null), "audio");
        audio.mkdirs();
        new FileOutputStream(new File(audio, "old1.wav")).close();
        writeCache("Audio574425_cache.dat", REMOTE, "old1.wav");
        startScreen();
        // On start the per-screen file is merged and deleted. The entry then counts as downloaded,
        // so removal (19) is offered, and it keeps the old file name.
        waitFor(() -> !host.app.getFileStreamPath("Audio574425_cache.dat").exists() && offered(19));
        assertEquals("old1.wav", entry(REMOTE).filePath);

        AtomicBoolean saved = new AtomicBoolean();
        // The receiver is registered before shutdown because the SAVED broadcast is the only sign
        // that the shared map has been written.
        IntentFilter filter = new IntentFilter(AndroidHost.P + "AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.set(true);
            }
        }, filter);
        screen.pause().stop().destroy();
        // This shutdown is what must save the map, hence the wait for SAVED.
        host.service(AudioCacheService.class).onDestroy(); // the system ends the unbound service
        waitFor(saved::get);

        // A second per-screen file with another uri is written before the restart. Because the
        // merge happens only once, its entry must never appear and the file must stay on disk.
        String marker = "http://localhost:18574/audio/song1.wav";
        writeCache("Audio574425_cache.dat", marker, "old2.wav");
        newProcess();
        startScreen();
        waitFor(() -> offered(19));
        // The first merge survived the restart through the saved shared map.
        assertEquals("old1.wav", entry(REMOTE).filePath);
        // The host runs on so that a late merge would have time to show.
        host.run(500);
        assertFalse(host.service(AudioCacheService.class).hasEntry(marker));
        assertTrue(host.app.getFileStreamPath("Audio574425_cache.dat").exists());
    }

    @Test
    public void playPauseRewindStopFromTheMenu() {
        startScreen();
        AudioService player = host.service(AudioService.class);
        // Before playback only group 15 (play) is offered. Playing swaps it for 16 (pause), 17
        // (stop) and 18 (rewind).
        assertTrue(offered(15));
        assertFalse(offered(16) || offered(17) || offered(18));
        select(15);
        waitFor(() -> player.isPlaying() && REMOTE.equals(player.getCurrentItem().uri));
        assertTrue(offered(16) && offered(17) && offered(18));
        assertFalse(offered(15));
        // One second of main-looper time moves the playback position, so the paused position is
        // above zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        select(16);
        waitFor(() -> player.isPaused());
        assertTrue(player.getPosition() > 0);
        assertTrue(offered(15) && offered(17) && offered(18));
        assertFalse(offered(16));
        // Group 18 brings the position back to zero; group 17 then stops playback.
        select(18);
        waitFor(() -> player.getPosition() == 0);
        select(17);
        waitFor(() -> player.isStopped());
    }

    @Test
    public void cacheMapRules() {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> changes = new ArrayList<>();
        map.statusListener = (uri, status) -> changes.add(uri + " " + status);
        // An unknown uri gives the very same empty item instance, with status NONE.
        assertSame(CacheItem.empty(), map.getItem("a"));
        assertEquals(CacheItem.DownloadStatus.NONE, map.getStatus("a"));
        map.setStatus("a", CacheItem.DownloadStatus.QUEUED);
        // Setting the same status twice adds the entry once and notifies once, so the listener
        // fires only on a change.
        map.setStatus("a", CacheItem.DownloadStatus.QUEUED);
        assertTrue(map.contains("a"));
        assertEquals(1, changes.size());
        assertEquals("a QUEUED", changes.get(0));
    }

    @Test
    public void mergeLetsTheOtherMapWinAndDeletesReplacedFiles() throws IOException {
        List<String> deleted = new ArrayList<>();
        // The callback records each deletion as uri, path and success flag.
        AudioCacheMap map = new AudioCacheMap((uri, path, success) -> deleted.add(uri + " " + path + " " + success));
        File old = new File(map.getDirectory(), "x1.wav");
        old.getParentFile().mkdirs();
        new FileOutputStream(old).close();
        // Entry a has a real file on disk; entry b has only a name.
        map.setDownloaded("a", true);
        map.setPath("a", old.getPath());
        map.setDownloaded("b", true);
        map.setPath("b", "y1.wav");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("a", CacheItem.DownloadStatus.DOWNLOADED);
        other.setDownloaded("a", true);
        other.setPath("a", "x2.wav");
        other.setStatus("b", CacheItem.DownloadStatus.READY);
        other.setStatus("c", CacheItem.DownloadStatus.ERROR);
        // The other map wins where it has a downloaded path: a's x2.wav replaces x1.wav, whose
        // file is deleted and reported once with success true. For b the other map brings only
        // status READY, so b keeps its downloaded flag and y1.wav. c is added with ERROR.
        map.merge(other);
        assertEquals("x2.wav", map.getItem("a").filePath);
        assertFalse(old.exists());
        assertEquals(1, deleted.size());
        assertEquals("a " + old.getPath() + " true", deleted.get(0));
        assertEquals(CacheItem.DownloadStatus.READY, map.getStatus("b"));
        assertTrue(map.isDownloaded("b"));
        assertEquals("y1.wav", map.getItem("b").filePath);
        assertEquals(CacheItem.DownloadStatus.ERROR, map.getStatus("c"));
    }

    @Test
    public void cacheMapFileRoundTrip() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("a", CacheItem.DownloadStatus.DOWNLOADED);
        map.setDownloaded("a", true);
        map.setPath("a", "/any/dir/f.wav");
        map.setProgress("a", 1234);
        map.setStatus("b", CacheItem.DownloadStatus.CANCELLED);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // After writing and reading back, status, downloaded (read as pinned) and progress 1234
        // survive, but the path keeps only its last name, "f.wav". b was never downloaded and
        // reads back unpinned with an empty path.
        map.writeTo(bytes);
        AudioCacheMap read = new AudioCacheMap(null);
        read.readFrom(new ByteArrayInputStream(bytes.toByteArray()));
        CacheItem a = read.getItem("a");
        assertTrue(a.pinned);
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, a.status);
        assertEquals("f.wav", a.filePath);
        assertEquals(1234, a.progress);
        CacheItem b = read.getItem("b");
        assertFalse(b.pinned);
        assertEquals(CacheItem.DownloadStatus.CANCELLED, b.status);
        assertEquals("", b.filePath);
    }
}
