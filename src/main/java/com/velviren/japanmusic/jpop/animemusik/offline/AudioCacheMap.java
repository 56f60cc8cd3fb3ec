/*
 * Keeps one CacheItem per source URI in insertion order, recording download status, a pinned flag,
 * the file name inside the cache folder and a play position. Callers read copies or single fields
 * and write through setters that create a missing entry on demand, while setProgress only touches
 * existing entries. setStatus reports a change to the status listener after releasing the lock,
 * and merge removes files that replaced entries no longer use, reporting each through the delete
 * callback. readFrom and writeTo use the same field order, so the output of one is the input of
 * the other.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The cache entries by source URI. Synchronized, since the screens' sync tasks reach it from a
 * background thread. Stored (loader, saver, updater) as: int count, then per entry uri, status name,
 * pinned, file name, progress.
 */
public class AudioCacheMap {

    /**
     * Receives, for each removed file, the entry's URI, the full path that was tried and whether
     * the file is now gone.
     */
    public interface DeleteCallback {
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * A shared instance with no delete callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    private static final Random random = new Random();

    /**
     * Volatile and copied into a local before each use, so a listener set from another thread is
     * seen without taking the map's lock.
     */
    volatile AudioCacheCallbacks.StatusListener statusListener;
    volatile AudioCacheMap.DeleteCallback deleteCallback;
    /**
     * Keyed by URI; filePath holds only a file name, which is resolved against getDirectory
     * whenever a full path is needed.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(AudioCacheMap.DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers hold the lock; an unknown URI gets a fresh CacheItem that is stored before it is
     * returned, so the setters work on a new key too.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String uri) {
        // Returning a copy keeps callers from changing the stored entry without holding the lock.
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized boolean isDownloaded(String uri) {
        // "Downloaded" means the pinned flag alone; neither the file nor the status is checked.
        CacheItem item = items.get(uri);
        return item != null && item.pinned;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).pinned = downloaded;
    }

    public synchronized CacheItem.DownloadStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.DownloadStatus.NONE : item.status;
    }

    /**
     * Creates a missing entry; a change is reported to the status listener.
     */
    public void setStatus(String uri, CacheItem.DownloadStatus status) {
        // The status is compared and stored under the lock, but the listener is called after the
        // lock is released; setting the status it already has sends nothing.
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        AudioCacheCallbacks.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    /**
     * The full path of the entry's file, or "" when it has none.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        if (item == null || item.filePath.length() == 0) {
            return "";
        }
        // A stored name such as "3fa2.mp3" becomes the cache folder joined with that name.
        return new File(getDirectory(), item.filePath).getPath();
    }

    /**
     * Keeps only the file name of the path.
     */
    public synchronized void setPath(String uri, String path) {
        // A null path clears the name to ""; "dir/x.mp3" stores "x.mp3", so the entry stays tied
        // to the cache folder.
        entry(uri).filePath = path == null ? "" : new File(path).getName();
    }

    /**
     * An unused path in the cache folder: a new name with the extension of the URI's last segment.
     */
    public synchronized String newPath(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // A last segment "song.mp3" gives ".mp3"; a segment without a dot, or no segment at all,
        // gives no extension.
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String extension = dot < 0 ? "" : segment.substring(dot);
        while (true) {
            // A random value of 255 with ".mp3" gives "ff.mp3"; a candidate is retried until
            // neither a file on disk nor any entry has that name, so a name held by an entry whose
            // file isn't written yet is not handed out again.
            String name = Integer.toHexString(random.nextInt()) + extension;
            File file = new File(getDirectory(), name);
            if (!file.exists() && !isUsed(name)) {
                return file.getPath();
            }
        }
    }

    /**
     * Linear scan over all entries; callers already hold the lock.
     */
    private boolean isUsed(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.filePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cache folder, &lt;app external files dir&gt;/audio.
     */
    public String getDirectory() {
        return new File(AndromoApplication.getAppContext().getExternalFilesDir(null), "audio").getPath();
    }

    /**
     * Remembers the play position of a known entry.
     */
    public synchronized void setProgress(String uri, int progress) {
        // An unknown URI is ignored, so a play position alone never creates an entry.
        CacheItem item = items.get(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * Adds the other map's entries; for a URI in both, the other entry wins. A replaced entry whose
     * download the new one does not refer to loses its file, which is reported through the delete
     * callback. A new entry without a file of its own keeps the replaced entry's download.
     */
    public void merge(AudioCacheMap other) {
        // The other map's entries are copied under its own lock first, so the two maps' locks are
        // never held at the same time.
        Map<String, CacheItem> incoming = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                incoming.put(e.getKey(), e.getValue().copy());
            }
        }
        List<String> deletedUris = new ArrayList<>();
        List<File> deletedFiles = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
                CacheItem item = e.getValue();
                CacheItem old = items.put(e.getKey(), item);
                // Only a replaced entry that is pinned and has a file can lose its download or
                // pass it on.
                if (old == null || !old.pinned || old.filePath.length() == 0) {
                    continue;
                }
                // Example: the old entry is pinned with "a1.mp3" and the new one is unpinned with
                // no file, so the new entry becomes pinned with "a1.mp3". If the new entry names
                // "b2.mp3", or is pinned with no name, "a1.mp3" is queued for deletion; the same
                // name keeps the file.
                if (!item.pinned && item.filePath.length() == 0) {
                    item.pinned = true;
                    item.filePath = old.filePath;
                } else if (!old.filePath.equals(item.filePath)) {
                    deletedUris.add(e.getKey());
                    deletedFiles.add(new File(getDirectory(), old.filePath));
                }
            }
        }
        // Files are deleted and callbacks made after the lock is released; a file that was already
        // absent counts as success.
        for (int i = 0; i < deletedFiles.size(); i++) {
            File file = deletedFiles.get(i);
            boolean success = file.delete() || !file.exists();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleteResult(deletedUris.get(i), file.getPath(), success);
            }
        }
    }

    synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // Entries are added to the current contents, replacing those with the same URI; a status
        // name that DownloadStatus doesn't have makes valueOf throw.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.status = CacheItem.DownloadStatus.valueOf(in.readUTF());
            item.pinned = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            items.put(uri, item);
        }
    }

    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.pinned);
            // A null file name is written as "", so writeUTF accepts it and reading gives back an
            // empty name.
            out.writeUTF(item.filePath == null ? "" : item.filePath);
            out.writeInt(item.progress);
        }
        // Pushes the written data through to the given stream; closing that stream is left to the
        // caller.
        out.flush();
    }
}
