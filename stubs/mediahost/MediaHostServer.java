/*
 * Stand-in for the app's remote media host (the web server that held its M3U playlists and
 * remote audio files) and for its Shoutcast live-stream server (the stream and its /7.html
 * status page). This project cannot have those servers, so this small server, written on the
 * JDK's own HTTP server, serves the same kinds of answers on localhost:
 *   /list.m3u          an M3U list of two remote tracks on this server
 *   /audio/NAME.wav    a tone generated in code (8 kHz mono 16-bit, about one second)
 *   /stream            the live stream: a few seconds of generated MPEG audio, then it closes
 *   /7.html            the Shoutcast v1 status line for the stream
 *   /page.html         a small HTML page (for "HTML instead of audio" failures)
 *   anything else      404
 * The port comes from the system property "mediahost.port" (default 18574).
 */
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaHostServer {

    private static final int DEFAULT_PORT = 18574;
    private static final int THREADS = 8;

    private static final int SAMPLE_RATE = 8000;
    private static final int TONE_SAMPLES = SAMPLE_RATE; // one second

    /** Seconds the live stream sends before it closes. */
    private static final int STREAM_SECONDS = 4;
    private static final int STREAM_BITRATE_KBPS = 128;
    private static final int MAX_LISTENERS = 32;
    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: 144 * 128000 / 44100 bytes per frame. */
    private static final int MP3_FRAME_BYTES = 417;
    /** About 38.3 frames per second; sent in slices of 100 ms. */
    private static final int FRAMES_PER_SLICE = 4;
    private static final long SLICE_MS = 100L;

    private static final Pattern AUDIO_PATH = Pattern.compile("/audio/([A-Za-z0-9_-]+)\\.wav");

    private static MediaHostServer running;

    private final HttpServer server;
    private final ExecutorService executor;

    private final Object listenerLock = new Object();
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<String>();

    private static final String SONG_TITLE = "Stand-in Live Song";

    private MediaHostServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
            private int count;

            @Override
            public synchronized Thread newThread(Runnable r) {
                Thread t = new Thread(r, "mediahost-" + (++count));
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts the server on the configured port, or returns the one already running. */
    public static synchronized MediaHostServer start() {
        if (running == null) {
            int port = Integer.getInteger("mediahost.port", DEFAULT_PORT);
            try {
                MediaHostServer s = new MediaHostServer(port);
                s.server.start();
                running = s;
            } catch (IOException e) {
                throw new IllegalStateException("Could not start the media host stand-in on port " + port, e);
            }
        }
        return running;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        synchronized (MediaHostServer.class) {
            if (running == this) {
                running = null;
            }
        }
        server.stop(0);
        executor.shutdownNow();
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("/list.m3u".equals(path)) {
            send(exchange, "audio/x-mpegurl", playlist().getBytes(StandardCharsets.UTF_8));
        } else if ("/stream".equals(path)) {
            stream(exchange);
        } else if ("/7.html".equals(path)) {
            send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
        } else if ("/page.html".equals(path)) {
            String page = "<html><head><title>Stand-in page</title></head>"
                    + "<body><p>This is a web page, not an audio file.</p></body></html>";
            send(exchange, "text/html", page.getBytes(StandardCharsets.UTF_8));
        } else {
            Matcher m = AUDIO_PATH.matcher(path);
            if (m.matches()) {
                send(exchange, "audio/wav", wav(m.group(1)));
            } else {
                byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain");
                exchange.sendResponseHeaders(404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        }
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String playlist() {
        String base = "http://localhost:" + getPort();
        return "#EXTM3U\n"
                + "#EXTINF:1,Stand-in Song One\n"
                + base + "/audio/song1.wav\n"
                + "#EXTINF:1,Stand-in Song Two\n"
                + base + "/audio/song2.wav\n";
    }

    /** Shoutcast v1 line: current,status,peak,max,unique,bitrate,song title. */
    private String status() {
        int current;
        int peak;
        int unique;
        synchronized (listenerLock) {
            current = currentListeners;
            peak = peakListeners;
            unique = uniqueListeners.size();
        }
        // The status field is always 1 and the song title is fixed, where a Shoutcast server
        // reports 0 while no source is connected and gives the current title.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + ","
                + STREAM_BITRATE_KBPS + "," + SONG_TITLE + "</body></html>";
    }

    /** A one-second sine tone whose pitch (300-899 Hz) follows from the name. */
    static byte[] wav(String name) {
        int frequency = 300 + Math.floorMod(name.hashCode(), 600);
        int dataBytes = TONE_SAMPLES * 2;
        byte[] b = new byte[44 + dataBytes];
        putAscii(b, 0, "RIFF");
        putInt(b, 4, 36 + dataBytes);
        putAscii(b, 8, "WAVE");
        putAscii(b, 12, "fmt ");
        putInt(b, 16, 16);              // fmt chunk size
        putShort(b, 20, 1);             // PCM
        putShort(b, 22, 1);             // mono
        putInt(b, 24, SAMPLE_RATE);
        putInt(b, 28, SAMPLE_RATE * 2); // byte rate
        putShort(b, 32, 2);             // block align
        putShort(b, 34, 16);            // bits per sample
        putAscii(b, 36, "data");
        putInt(b, 40, dataBytes);
        for (int i = 0; i < TONE_SAMPLES; i++) {
            double v = Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE);
            putShort(b, 44 + 2 * i, (int) Math.round(v * 12000));
        }
        return b;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    /**
     * Sends silent MPEG audio frames at about the stream's real rate for a few seconds, counting
     * the connection as a listener while it is open.
     */
    private void stream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        // MAX_LISTENERS is only reported: a connection past it is still served, where a Shoutcast
        // server turns extra listeners away.
        synchronized (listenerLock) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(client);
        }
        try {
            // A Shoutcast v1 server answers with an ICY status line and icy- headers and streams
            // until the listener leaves. Here a plain HTTP 200 with no icy headers or metadata is
            // sent, and the stream closes after 40 slices, which is 160 frames.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            byte[] frame = new byte[MP3_FRAME_BYTES];
            frame[0] = (byte) 0xFF; // frame sync
            frame[1] = (byte) 0xFB; // MPEG-1, Layer III, no CRC
            frame[2] = (byte) 0x90; // 128 kbit/s, 44.1 kHz, no padding
            frame[3] = (byte) 0xC0; // mono
            // Four frames per 100 ms is 40 frames a second, a little above the 38.3 of a real 128
            // kbit/s stream, and the time spent writing comes on top of each sleep.
            long slices = STREAM_SECONDS * 1000L / SLICE_MS;
            for (long s = 0; s < slices; s++) {
                for (int f = 0; f < FRAMES_PER_SLICE; f++) {
                    out.write(frame);
                }
                out.flush();
                Thread.sleep(SLICE_MS);
            }
            out.close();
        } catch (IOException e) {
            // The listener went away.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listenerLock) {
                currentListeners--;
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        MediaHostServer s = start();
        System.out.println("Media host stand-in on http://localhost:" + s.getPort() + "/");
        Thread.currentThread().join();
    }
}
