/*
 * doInBackground derives the status URL, fetches a bounded body, strips its tags and hands the
 * text to TrackMetadata.parse, keeping an error code in a field when it fails. onPostExecute then
 * reports any error and always ends with onMetadataLoaded. The url and errorCode fields carry
 * state from the worker thread to the main thread, so one instance serves a single execute.
 */
package com.velviren.japanmusic.jpop.animemusik.offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a Shoutcast v1 stream's status page, /7.html on the stream's scheme, host and port. On
 * failure it reports onTrackLoadError(url, code) and then TrackMetadata.empty(): code -1 when the
 * reply is not a status line, -3 for an HTTP error or a non-text body, -2 when the server cannot be
 * reached or read.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, TrackMetadata> {

    public interface TrackLoadListener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onTrackLoadError(String url, int code);
    }

    /**
     * The loop checks the size before each read, so the body can exceed this by at most one buffer
     * minus a byte, 20479 bytes in all.
     */
    private static final int MAX_BODY = 16384;

    private final TrackLoadListener listener;
    private String url;
    private int errorCode;

    public ShoutcastInfoTask(TrackLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; ShoutcastInfo)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            String type = connection.getContentType();
            // A non-2xx reply or a declared non-text type gives -3; a missing content type is
            // accepted.
            if (connection.getResponseCode() / 100 != 2 || (type != null && !type.startsWith("text/"))) {
                errorCode = -3;
                return null;
            }
            // Bounded, in case the port answers with an endless stream.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (body.size() < MAX_BODY && (n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // Example: "text/html; charset=ISO-8859-1" decodes as ISO-8859-1, and no charset means
            // UTF-8. An unsupported name throws UnsupportedEncodingException, an IOException, so
            // it ends as -2.
            int charset = type == null ? -1 : type.toLowerCase().indexOf("charset=");
            String text = body.toString(charset < 0 ? "UTF-8" : type.substring(charset + 8).trim());
            // Removing tags first turns a body such as a line wrapped in body tags into the bare
            // comma-separated line.
            TrackMetadata metadata = TrackMetadata.parse(text.replaceAll("<[^>]*>", ""));
            if (metadata == null) {
                errorCode = -1;
            }
            return metadata;
        } catch (IOException e) {
            errorCode = -2;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A null result means failure: the error is reported first, and the listener still
        // receives a non-null metadata afterwards.
        if (metadata == null) {
            listener.onTrackLoadError(url, errorCode);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadataLoaded(metadata);
    }
}
