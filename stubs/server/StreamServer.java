/*
 * STAND-IN for the radio stations' stream server. The stations the app's track lists name can't be
 * had here, so this small plain-JDK HTTP server plays their part on 127.0.0.1:
 *
 *   /stream             an endless audio/mpeg live stream (a short sample looped, sent in real time)
 *   /7.html             SHOUTcast v1 style status page, computed from the server's real state
 *   /listen.pls, .m3u   playlists pointing at this server's /stream
 *   /files/sample.mp3   the sample as a file, with ID3 tags
 *
 * The audio is made here in code: an ID3v2.3 tag and silent MPEG-1 Layer III frames (128 kbit/s,
 * 44.1 kHz, mono). Nothing is fetched.
 *
 * Run:  java stubs/server/StreamServer.java [port]     (default port 8000)
 * Tests start it in-process with port 0 and read getPort().
 */
package com.mivorio.dev889531.app1024753.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {
    public static final String TITLE = "Sample Track";
    public static final String ARTIST = "Local Stand-in";
    public static final String ALBUM = "Stand-in Samples";
    public static final String YEAR = "2024";
    public static final int BITRATE_KBPS = 128;
    public static final int MAX_LISTENERS = 32;

    private static final int SAMPLE_RATE = 44100;
    private static final int FRAME_SAMPLES = 1152;
    private static final long FRAME_NANOS = 1000000000L * FRAME_SAMPLES / SAMPLE_RATE;
    private static final int SAMPLE_FRAMES = 2 * SAMPLE_RATE / FRAME_SAMPLES;   // about 2 s
    private static final int BURST_FRAMES = SAMPLE_RATE / FRAME_SAMPLES;        // about 1 s sent at once

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<byte[]> frames = silentFrames(SAMPLE_FRAMES);
    private final byte[] sampleFile;
    private final List<String> listeners = new ArrayList<String>();   // address of each connected client
    private int peakListeners;
    private volatile boolean running;

    public StreamServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(executor);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(id3Tag());
        for (byte[] frame : frames) {
            file.write(frame);
        }
        sampleFile = file.toByteArray();

        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                route(ex);
            }
        });
    }

    public void start() {
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + getPort() + "/stream";
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!"GET".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", "GET only");
        } else if (path.equals("/stream")) {
            stream(ex);
        } else if (path.equals("/7.html")) {
            status(ex);
        } else if (path.equals("/listen.pls")) {
            send(ex, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + streamUrl()
                    + "\nTitle1=Local stream\nLength1=-1\nVersion=2\n");
        } else if (path.equals("/listen.m3u")) {
            send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Local stream\n" + streamUrl() + "\n");
        } else if (path.equals("/files/sample.mp3")) {
            send(ex, 200, "audio/mpeg", sampleFile);
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    private void status(HttpExchange ex) throws IOException {
        // Like SHOUTcast v1, the status page is only for browsers.
        String agent = ex.getRequestHeaders().getFirst("User-Agent");
        if (agent == null || !agent.startsWith("Mozilla")) {
            send(ex, 403, "text/plain", "Browsers only");
            return;
        }
        int current, unique, peak;
        synchronized (listeners) {
            current = listeners.size();
            unique = new HashSet<String>(listeners).size();
            peak = peakListeners;
        }
        // The title is always the fixed ARTIST - TITLE and status is 1 whenever this server runs,
        // whereas a SHOUTcast server reports the current song and whether a source is feeding it.
        send(ex, 200, "text/html", "<html><body>" + current + "," + (running ? 1 : 0) + "," + peak + ","
                + MAX_LISTENERS + "," + unique + "," + BITRATE_KBPS + "," + ARTIST + " - " + TITLE
                + "</body></html>");
    }

    private void stream(HttpExchange ex) throws IOException {
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "Server full");
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            ex.getResponseHeaders().set("icy-name", "Local stream");
            // A plain HTTP 200 with no icy-metaint, even when a client sends Icy-MetaData: 1;
            // SHOUTcast v1 answers with an ICY 200 OK line and, on that request, interleaves title
            // metadata into the audio, which this stub never does.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            long start = System.nanoTime();
            // A burst first so players can buffer, then one frame per frame duration.
            for (long n = 0; running; n++) {
                out.write(frames.get((int) (n % frames.size())));
                out.flush();
                long wait = start + (n - BURST_FRAMES) * FRAME_NANOS - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1000000, (int) (wait % 1000000));
                }
            }
        } catch (IOException e) {
            // the listener went away
        } catch (InterruptedException e) {
            // server stopping
        } finally {
            synchronized (listeners) {
                listeners.remove(address);
            }
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Silent MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono; padded so the rate is exact. */
    private static List<byte[]> silentFrames(int count) {
        List<byte[]> list = new ArrayList<byte[]>();
        int slotBits = 144 * BITRATE_KBPS * 1000;
        int remainder = 0;
        for (int i = 0; i < count; i++) {
            remainder += slotBits % SAMPLE_RATE;
            boolean padding = remainder >= SAMPLE_RATE;
            if (padding) {
                remainder -= SAMPLE_RATE;
            }
            byte[] frame = new byte[slotBits / SAMPLE_RATE + (padding ? 1 : 0)];
            frame[0] = (byte) 0xFF;                            // frame sync
            frame[1] = (byte) 0xFB;                            // MPEG-1, Layer III, no CRC
            frame[2] = (byte) (0x90 | (padding ? 0x02 : 0));   // 128 kbit/s, 44.1 kHz
            frame[3] = (byte) 0xC4;                            // mono, original
            // Side info and main data stay zero: no coded samples, i.e. silence.
            list.add(frame);
        }
        return list;
    }

    /** ID3v2.3 tag with title, artist, album and year. */
    private static byte[] id3Tag() throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        String[][] texts = { { "TIT2", TITLE }, { "TPE1", ARTIST }, { "TALB", ALBUM }, { "TYER", YEAR } };
        for (String[] t : texts) {
            byte[] text = t[1].getBytes(StandardCharsets.ISO_8859_1);
            frames.write(t[0].getBytes(StandardCharsets.ISO_8859_1));
            writeInt(frames, text.length + 1);
            frames.write(new byte[] { 0, 0, 0 });              // flags, encoding ISO-8859-1
            frames.write(text);
        }
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] { 'I', 'D', '3', 3, 0, 0 });
        int size = frames.size();                              // synchsafe: 7 bits per byte
        tag.write(new byte[] { (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F),
                (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F) });
        frames.writeTo(tag);
        return tag.toByteArray();
    }

    private static void writeInt(OutputStream out, int v) throws IOException {
        out.write(new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v });
    }

    public static void main(String[] args) throws IOException {
        StreamServer s = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        s.start();
        System.out.println("Stand-in stream server on http://127.0.0.1:" + s.getPort()
                + "/  (/stream, /7.html, /listen.pls, /listen.m3u, /files/sample.mp3); Ctrl-C stops it");
    }
}
