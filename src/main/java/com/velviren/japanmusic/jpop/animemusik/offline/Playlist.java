/*
 * Holds one screen's tracks plus a playback position and modes. Two builders feed it: Builder on
 * the screen side turns resource arrays straight into items, while PlaylistBuilder, on a worker
 * thread, also fetches the remote M3U or PLS lists named by "playlist" entries. PlaylistFile saves
 * a playlist as JSON and reads it back. Navigation goes through step(), which walks list order or,
 * in SHUFFLE mode, the lazily drawn order array, so callers set shuffleMode and then call next()
 * or previous().
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * A list of tracks with a current index, play modes and the playback state that the rows show.
 * Item indexes never change, so track indexes in intents and context menus stay valid; shuffling
 * only changes the order in which previous() and next() visit them.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistLoadMode { AUTOMATIC }

    public enum AdvanceCause { MANUAL }

    /** Track type of an entry that names a remote M3U or PLS list rather than a track. */
    private static final String TYPE_PLAYLIST = "playlist";

    /**
     * One shared generator for all shuffles; it is not seeded, so orders differ between runs.
     */
    private static final Random random = new Random();

    /** The owning screen's class name. */
    public String id;
    public String name;
    /** Assets sub-folder of the asset items; null means the assets root. */
    public String folder;
    public String description;
    public String properties;
    public String coverArt;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Kept by reference from the constructor; both builders and read() pass a fresh ArrayList, so
     * the playlist owns its list.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; setCurrentIndex maps every invalid index to -1.
     */
    private int currentIndex = -1;
    /** Shuffled play order, a permutation of the item indexes; null until first needed. */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
    }

    /** True when the track types hold a "playlist" entry with a non-empty file. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Walks only the common length of both arrays, so arrays of different lengths never throw;
        // types are compared case-sensitively with "playlist".
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Nothing needs preparing before a playlist hand-over; kept for the screens' call. */
    public static void beginSync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes give null instead of throwing, which getUri and getCurrentItem rely
        // on.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // e.g. setCurrentIndex(size()) stores -1, not a clamped last index.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // An index of -1 is never current here, even when currentIndex is -1, because of the
        // validity check.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same list (equal id and name), whichever instance holds it. */
    public boolean matches(Playlist other) {
        // Compares only id and name, with null equal to null, and ignores items; two playlists
        // with no id and no name match.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    public boolean matchesObject(Object other) {
        // Identity only, unlike matches(); another instance with equal content gives false here
        // and in isIdentical.
        return this == other;
    }

    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item for which AudioItem.isSameItem holds, so a later duplicate is
            // never found.
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Compares URIs exactly, with null matching null; a URI listed twice always resolves
            // to its earlier index.
            if (equal(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Draws a new random play order that starts at the current index. */
    public void shuffle() {
        // The current index is left out of the pool and placed first, so after shuffling, next()
        // moves to a new track; with currentIndex -1, every index is shuffled.
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        // Sized to items.size(), which orderPosition compares against to detect a changed list.
        order = new int[items.size()];
        int k = 0;
        // e.g. with 4 items and current 2, rest holds {0, 1, 3} and order could become {2, 0, 3,
        // 1}; with no valid current track, rest alone fills all 4 slots.
        if (isValidIndex(currentIndex)) {
            order[k++] = currentIndex;
        }
        for (int i : rest) {
            order[k++] = i;
        }
    }

    public void previous() {
        step(-1);
    }

    /**
     * Advances by one whatever the cause, and wraps past the end whatever repeatMode holds.
     */
    public void next(AdvanceCause cause) {
        step(1);
    }

    /** Whether the current item ends the play order, where playback stops when repeat is off. */
    boolean isLastInOrder() {
        // For an empty list both branches give true: -1 equals n - 1, and the empty order yields
        // position -1.
        int n = items.size();
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex == n - 1;
        }
        // May draw a new order as a side effect when none exists yet or the size has changed.
        return orderPosition() == n - 1;
    }

    /** Moves one step in list order, or in the play order while shuffling, wrapping at both ends. */
    private void step(int delta) {
        int n = items.size();
        // An empty list leaves currentIndex as it was.
        if (n == 0) {
            return;
        }
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            // Adding n before % keeps the result non-negative when stepping back: with 5 items,
            // previous from 0 gives (0 - 1 + 5) % 5 = 4; with no current track, next starts at 0
            // and previous at the last item.
            currentIndex = isValidIndex(currentIndex) ? (currentIndex + delta + n) % n : (delta > 0 ? 0 : n - 1);
            return;
        }
        int position = orderPosition();
        // A current index missing from the order starts at its first or last slot, the same as in
        // list order.
        position = position == -1 ? (delta > 0 ? 0 : n - 1) : (position + delta + n) % n;
        currentIndex = order[position];
    }

    /** Position of the current index in the play order, which is drawn first if missing. */
    private int orderPosition() {
        // Redrawn when the list size differs, so a stale order never indexes past the end; a
        // change of the same size keeps the old order.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        // Returned when currentIndex is -1 or is otherwise absent from the order.
        return -1;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static String at(String[] array, int index) {
        // Missing or short arrays yield "", so titles, descriptions and types may be shorter than
        // files.
        return array != null && index < array.length ? array[index] : "";
    }

    /** The item for entry i of the track arrays, null for "playlist" and unknown types. */
    private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        AudioItem.Source source = AudioItem.Source.fromType(at(types, i));
        // files[i] is read without a bounds check, so i must be within files; the other arrays may
        // be shorter.
        return source != null ? new AudioItem(files[i], at(titles, i), at(descriptions, i), source) : null;
    }

    /**
     * Screen side: builds a screen's playlist from its resource arrays, or an empty template with
     * the same id, name and modes for the manager's EXPAND.
     */
    public static class Builder {
        public String name;
        /** Becomes Playlist.id. */
        public String playlistId;
        /** Stored only; nothing reads it back. */
        public PlaylistLoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public Builder(Context context) {
        }

        public Builder loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // Loops over files, so extra entries in the other arrays are ignored; "playlist"
            // entries are dropped here, not expanded.
            for (int i = 0; i < files.length; i++) {
                AudioItem item = track(files, titles, descriptions, types, i);
                if (item != null) {
                    items.add(item);
                }
            }
            // Returns this so it can be chained into build(); calling it twice appends both sets
            // of tracks.
            return this;
        }

        public Playlist build() {
            // Copies the items, so further loading on the builder does not change a built
            // playlist; the new one starts with index -1 and state Stopped.
            Playlist playlist = new Playlist(playlistId, name, new ArrayList<AudioItem>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Manager side: expands the track arrays on the manager's worker thread, replacing each
     * "playlist" entry by the tracks of the M3U or PLS list it names.
     */
    public static class PlaylistBuilder {
        public String properties;
        public String folder;
        public String description;
        public String coverArt;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile because cancel() and the getters may run on threads other than the one running
         * expand().
         */
        private volatile boolean cancelled;
        /**
         * True from construction, so isExpanding() holds even before expand() is called, while
         * running covers only the expand() call itself.
         */
        private volatile boolean expanding = true;
        private volatile boolean running;
        /**
         * Once set, expand stops before the next entry and build() returns null.
         */
        private boolean failed;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                // Stops early on cancel or after the first failed fetch; after a cancel, build()
                // still returns the tracks gathered so far, and only a failure makes it return
                // null.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    if (TYPE_PLAYLIST.equals(at(trackTypes, i))) {
                        try {
                            // Fetched tracks are appended in place, so they keep the position of
                            // their "playlist" entry among the other tracks.
                            fetchList(files[i], at(descriptions, i));
                        } catch (IOException e) {
                            e.printStackTrace();
                            failed = true;
                        }
                    } else {
                        AudioItem item = track(files, titles, descriptions, trackTypes, i);
                        if (item != null) {
                            items.add(item);
                        }
                    }
                }
            } finally {
                // running is cleared even when fetchList throws something other than IOException.
                running = false;
            }
            return this;
        }

        /** The expanded playlist, or null when a list could not be fetched. */
        public Playlist build() {
            try {
                if (failed) {
                    return null;
                }
                Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
                playlist.properties = properties;
                playlist.folder = folder;
                playlist.description = description;
                playlist.coverArt = coverArt;
                return playlist;
            } finally {
                // expanding drops to false whether build returns a playlist or null.
                expanding = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** From construction until build() returns. */
        public boolean isExpanding() {
            return expanding;
        }

        /** While expand() runs. */
        public boolean isRunning() {
            return running;
        }

        private void fetchList(String url, String entryDescription) throws IOException {
            URL base = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            List<String> lines = new ArrayList<String>();
            try {
                int code = connection.getResponseCode();
                // Only 200 counts; any other code, such as 204, throws and marks the builder
                // failed.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                // Read as UTF-8 whatever the server declares; blank lines are dropped and the rest
                // trimmed, so the format check sees the first non-blank line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.length() > 0) {
                        lines.add(line);
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            // A first line of "[playlist]", in any letter case, selects PLS; anything else,
            // including an empty body, goes to the M3U parser, which adds nothing when there are
            // no lines.
            if (!lines.isEmpty() && "[playlist]".equalsIgnoreCase(lines.get(0))) {
                addPls(base, lines, entryDescription);
            } else {
                addM3u(base, lines, entryDescription);
            }
        }

        /** M3U: every line not starting with '#' is a track; a preceding #EXTINF gives its title. */
        private void addM3u(URL base, List<String> lines, String entryDescription) throws IOException {
            String title = "";
            for (String line : lines) {
                if (line.startsWith("#EXTINF")) {
                    int comma = line.indexOf(',');
                    // The title is the text after the first comma: "#EXTINF:123,Song A" gives
                    // "Song A", and a tag without a comma gives "".
                    title = comma >= 0 ? line.substring(comma + 1).trim() : "";
                } else if (!line.startsWith("#")) {
                    // Relative entries resolve against the list's own URL, so "a.mp3" lands in the
                    // list's directory; an entry that cannot be parsed throws
                    // MalformedURLException and fails the expansion.
                    items.add(new AudioItem(new URL(base, line).toString(), title, entryDescription,
                            AudioItem.Source.REMOTE));
                    // Reset so that a title applies only to the next track.
                    title = "";
                }
            }
        }

        /** PLS: FileN=url with TitleN=title, in the order of N. */
        private void addPls(URL base, List<String> lines, String entryDescription) throws IOException {
            // TreeMap sorts by N numerically, so File10 follows File2 rather than File1.
            Map<Integer, String> files = new TreeMap<Integer, String>();
            Map<Integer, String> titles = new HashMap<Integer, String>();
            for (String line : lines) {
                int equals = line.indexOf('=');
                // Skips lines without '=' and lines that start with it, such as the "[playlist]"
                // header.
                if (equals <= 0) {
                    continue;
                }
                // Lower-casing with Locale.US lets "File1" and "FILE1" both match without
                // depending on the device's locale rules.
                String key = line.substring(0, equals).trim().toLowerCase(Locale.US);
                String value = line.substring(equals + 1).trim();
                try {
                    if (key.startsWith("file")) {
                        // A repeated FileN keeps the last value; a bare "file" key gives an empty
                        // number and is skipped by the catch.
                        files.put(Integer.valueOf(key.substring(4)), value);
                    } else if (key.startsWith("title")) {
                        titles.put(Integer.valueOf(key.substring(5)), value);
                    }
                } catch (NumberFormatException e) {
                    // not a numbered entry (e.g. NumberOfEntries or Version)
                }
            }
            for (Map.Entry<Integer, String> file : files.entrySet()) {
                // A FileN without a matching TitleN gets "", and titles without a file are
                // ignored.
                String title = titles.get(file.getKey());
                items.add(new AudioItem(new URL(base, file.getValue()).toString(), title != null ? title : "",
                        entryDescription, AudioItem.Source.REMOTE));
            }
        }
    }

    /**
     * Reads and writes a playlist as one json object in the app's private files. Every read
     * failure is thrown: FileNotFoundException when the file is absent, another IOException
     * otherwise (malformed json included).
     */
    public static class PlaylistFile {
        public enum LoaderState { CANCELLED }

        /** Set from the main thread to stop a read or write at its next step. */
        public volatile LoaderState state;
        /** Time of the write, in ms. */
        public long timestamp;

        /**
         * Set by the constructor for write(), or by read() only when the read completes without a
         * cancel.
         */
        private Playlist playlist;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void read(Context context, String fileName) throws IOException {
            loading = true;
            try {
                String text = readAll(context.openFileInput(fileName));
                // A cancel returns without setting playlist and without an exception, so callers
                // must check isCancelled() instead of waiting for a throw.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // A missing timestamp makes getLong throw JSONException, which is reported as a
                // malformed file.
                timestamp = json.getLong("timestamp");
                // write() leaves null fields out, because JSONObject.put with a null value removes
                // the key, and string() reads an absent key as null, so null values come back as
                // null.
                Playlist result = new Playlist(string(json, "id"), string(json, "name"), new ArrayList<AudioItem>());
                result.folder = string(json, "folder");
                result.description = string(json, "description");
                result.properties = string(json, "properties");
                result.coverArt = string(json, "coverArt");
                // An unknown mode name throws IllegalArgumentException, which the catch turns into
                // the same IOException as bad JSON.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray array = json.getJSONArray("items");
                // Cancel is checked before each entry, and the check below then keeps playlist
                // unchanged.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem.Source source = AudioItem.Source.fromType(entry.getString("type"));
                    if (source == null) {
                        // An unknown type fails the whole file instead of dropping the entry,
                        // unlike the resource loaders.
                        throw new IOException("Unknown track type in " + fileName);
                    }
                    AudioItem item = new AudioItem(string(entry, "uri"), string(entry, "title"),
                            string(entry, "description"), source);
                    // The "" defaults cover keys that write() left out because the value was null.
                    item.artist = entry.optString("artist", "");
                    item.album = entry.optString("album", "");
                    item.year = entry.optString("year", "");
                    result.items.add(item);
                }
                if (!isCancelled()) {
                    playlist = result;
                }
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                throw new IOException("Malformed playlist file " + fileName, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                loading = false;
            }
        }

        /**
         * Requires a playlist from the constructor or from an earlier read().
         */
        public void write(Context context, String fileName) throws IOException {
            saving = true;
            try {
                // timestamp is set before serialising, so it changes even when the write is
                // cancelled or fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("description", playlist.description);
                json.put("properties", playlist.properties);
                json.put("coverArt", playlist.coverArt);
                // Modes are stored by name and mapped back with valueOf on read, so renaming an
                // enum constant makes older files unreadable.
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size() && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    // Stores source.type, the same string that fromType() maps back on read.
                    entry.put("type", item.source.type);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    array.put(entry);
                }
                json.put("items", array);
                // A cancel while the JSON is being built returns before the file is opened, so the
                // existing file is left intact.
                if (isCancelled()) {
                    return;
                }
                // MODE_PRIVATE replaces the whole file; the bytes go out in one write, and the
                // stream is closed in finally.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                failed = true;
                throw new IOException("Cannot write playlist file " + fileName, e);
            } catch (IOException e) {
                failed = true;
                throw e;
            } finally {
                saving = false;
            }
        }

        /** The playlist that read found (current index -1, state Stopped). */
        public Playlist toPlaylist(Context context) {
            // Returns null when read failed or was cancelled and no playlist was passed to the
            // constructor; otherwise it returns the stored instance itself.
            return playlist;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true both for absent keys and for JSON null, so either reads as null.
            return json.isNull(key) ? null : json.getString(key);
        }

        private static String readAll(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                // Decodes only after all bytes are in, so multi-byte UTF-8 characters split across
                // buffers stay whole.
                return bytes.toString("UTF-8");
            } finally {
                // The stream from openFileInput is closed here even on a read error.
                in.close();
            }
        }
    }
}
