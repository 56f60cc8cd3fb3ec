/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type extras. setRingtone derives a MIME type, file name and public
 * folder, open picks a source stream, and copy writes it into a new MediaStore entry or file. The
 * new URI then becomes the default for that type. Any exception, including a missing item, becomes
 * the ERROR broadcast, which only receivers registered through LocalBroadcastManager hear.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the public folder for its sound type, adds it to the MediaStore and makes it
 * the default ringtone, notification or alarm sound. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for both the extra keys and the broadcast actions; senders and receivers must build
     * their names with it.
     */
    private static final String P = "com.velviren.japanmusic.jpop.animemusik.offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success;
        try {
            // A missing item extra gives null, and the first use of it in setRingtone throws,
            // which ends in the ERROR broadcast.
            AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
            // The sound type falls back to ringtone when the extra is absent.
            setRingtone(item, intent.getStringExtra(P + "AUDIO_FOLDER"),
                    intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
            success = true;
        } catch (Exception e) {
            success = false;
        }
        Intent broadcast = new Intent(P + (success ? "RINGTONE_SET" : "ERROR"));
        // Every category of a broadcast must appear in a receiver's filter, so receivers must list
        // the default category to get this one.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Example: a URI ending in Song.MP3 gives segment Song.MP3, extension mp3 and, through
        // MimeTypeMap, audio/mpeg.
        String segment = Uri.parse(item.uri).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String extension = dot < 0 ? "" : segment.substring(dot + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // An unknown extension such as xyz gives audio/xyz; no extension at all gives audio/mpeg.
        if (mimeType == null) {
            mimeType = "audio/" + (extension.length() > 0 ? extension : "mpeg");
        }
        // A null or blank title becomes "ringtone".
        String title = item.title != null && item.title.trim().length() > 0 ? item.title.trim() : "ringtone";
        // Characters that file systems reject become underscores, e.g. title "A/B: C" with
        // extension mp3 gives "A_B_ C.mp3".
        String fileName = title.replaceAll("[\\\\/:*?\"<>|]", "_") + (extension.length() > 0 ? "." + extension : "");
        // Any type other than notification or alarm lands in the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one flag is true for the three known types; for any other type all three are
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // Opened before the try, so a failure to open throws before anything is written and there
        // is nothing to close.
        InputStream in = open(item, folder);
        try {
            // From Q on, the entry is created first with RELATIVE_PATH choosing the folder and the
            // bytes go through its content URI; before Q the file is written directly and then
            // registered through DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore insert failed");
                }
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, fileName);
                // An existing file with the same name is overwritten.
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore insert failed");
                }
            }
        } finally {
            // Only the input is closed here; copy closes the output itself.
            in.close();
        }
        // Reached only after a successful copy and insert, so uri is non-null.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * An asset from the APK; otherwise the cached download when there is one; otherwise the URI
     * itself (web, content or file).
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; a null or empty
        // folder uses the uri alone.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // A missing cache map, an item not marked downloaded, or a cached file that no longer
        // exists all fall through to reading the URI.
        AudioCacheMap cache = AudioCacheService.findCacheMap("audio_cache.dat");
        if (cache != null && cache.isDownloaded(item.uri)) {
            File file = new File(cache.getPath(item.uri));
            if (file.exists()) {
                return new FileInputStream(file);
            }
        }
        Uri uri = Uri.parse(item.uri);
        String scheme = uri.getScheme();
        // Connect times out after 15 s and reading after 30 s; an HTTP error status surfaces from
        // getInputStream as an IOException.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            return connection.getInputStream();
        }
        // No scheme means a plain file path.
        if (scheme == null) {
            return new FileInputStream(item.uri);
        }
        // Any other scheme, such as content or file, goes through the content resolver.
        return getContentResolver().openInputStream(uri);
    }

    /**
     * Closes out in every case but never in; a null out means openOutputStream gave nothing and is
     * treated as an error.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No output stream");
        }
        try {
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
