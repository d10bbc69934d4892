/*
 * RadioServerStub: a stand-in for the internet radio servers the app plays from. Those servers can't be
 * reached here, so this small HTTP server on loopback (127.0.0.1, port 8765, or the system property
 * radio.stub.port) plays their part for the tests, the cache job and the screens' stream lists:
 *
 *   /7.html           status page of the stream server (SHOUTcast v1 form), computed from live state:
 *                     <html><body>CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 *                     (also at /stream/7.html, next to the streams; but /error/7.html and /html/7.html are
 *                     answered as below)
 *   /stream/<name>    an endless generated audio stream (silent MPEG-1 layer III frames, ICY headers);
 *                     each open connection counts as a listener while it lasts
 *   /files/<name>     a small generated audio file (a WAV tone, or silent MP3 frames for *.mp3), Content-Length set
 *   /error/...        HTTP 500
 *   /html/...         an HTML page that is not a status page (text/html)
 *
 * The song title of a stream is "<name> - Track N", N rotating every 30 seconds; the status page shows the title
 * of the stream a listener connected to last. It runs on daemon threads, so it ends with the JVM.
 * Start once per JVM with RadioServerStub.ensureStarted(); standalone: java stubs/stubs/RadioServerStub.java
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public final class RadioServerStub {
    public static final int DEFAULT_PORT = 8765;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    private static final int TITLE_PERIOD_MS = 30000;
    /** MPEG-1 layer III, 128 kbit/s, 44100 Hz, no padding, no CRC: 417-byte frames. */
    private static final byte[] SILENT_FRAME = silentFrame();

    private static final String RUNNING_PROPERTY = "radio.stub.running";
    private static RadioServerStub started;

    private final ServerSocket serverSocket;
    private final long startTime = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<String>();
    private int currentListeners;
    private int peakListeners;
    private String lastStream = "radio";

    private RadioServerStub(int port) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /**
     * Starts the stand-in once per JVM (later calls return at once) and returns its port. The mark is a system
     * property, so a copy of this class loaded by another class loader (e.g. another Robolectric sandbox) finds
     * the running server instead of binding the port a second time.
     */
    public static int ensureStarted() {
        synchronized (System.getProperties()) {
            String running = System.getProperty(RUNNING_PROPERTY);
            if (running != null) {
                return Integer.parseInt(running);
            }
            int wanted = Integer.getInteger("radio.stub.port", DEFAULT_PORT);
            try {
                started = new RadioServerStub(wanted);
            } catch (IOException e) {
                // another JVM (e.g. a second test run) may already serve the stand-in on this port: use it
                if (isStandInAt(wanted)) {
                    return wanted;
                }
                throw new IllegalStateException("radio stand-in cannot listen", e);
            }
            Thread acceptor = new Thread(started::acceptLoop, "radio-stub");
            acceptor.setDaemon(true);
            acceptor.start();
            int port = started.serverSocket.getLocalPort();
            System.setProperty(RUNNING_PROPERTY, String.valueOf(port));
            return port;
        }
    }

    private static boolean isStandInAt(int port) {
        try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
            probe.setSoTimeout(2000);
            probe.getOutputStream().write("GET /7.html HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            BufferedReader in = new BufferedReader(new InputStreamReader(probe.getInputStream(), StandardCharsets.ISO_8859_1));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("<html><body>")) {
                    return true;
                }
            }
        } catch (IOException e) {
            // nothing answers there
        }
        return false;
    }

    /** http://127.0.0.1:PORT (no trailing slash); starts the stand-in if needed. */
    public static String baseUrl() {
        return "http://127.0.0.1:" + ensureStarted();
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("radio stand-in listening on " + baseUrl() + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "radio-stub-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                // headers are not needed
            }
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            boolean head = "HEAD".equals(parts[0]);
            OutputStream out = s.getOutputStream();
            if (path.startsWith("/error/")) {
                send(out, 500, "text/plain", "Internal Server Error\n".getBytes(StandardCharsets.ISO_8859_1), head);
            } else if (path.startsWith("/html/")) {
                String page = "<html><head><title>Radio</title></head><body><h1>Welcome</h1><p>Not a status page.</p></body></html>";
                send(out, 200, "text/html", page.getBytes(StandardCharsets.ISO_8859_1), head);
            } else if (path.endsWith("/7.html")) {
                send(out, 200, "text/html", statusPage().getBytes(StandardCharsets.ISO_8859_1), head);
            } else if (path.startsWith("/stream/") && path.length() > 8) {
                stream(out, path.substring(8), s.getRemoteSocketAddress().toString(), head);
            } else if (path.startsWith("/files/") && path.length() > 7) {
                String name = path.substring(7);
                byte[] body = name.endsWith(".mp3") ? mp3File() : wavFile();
                send(out, 200, name.endsWith(".mp3") ? "audio/mpeg" : "audio/x-wav", body, head);
            } else {
                send(out, 404, "text/plain", "Not Found\n".getBytes(StandardCharsets.ISO_8859_1), head);
            }
        } catch (IOException e) {
            // client went away
        }
    }

    private synchronized String statusPage() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + BITRATE + "," + titleOf(lastStream) + "</body></html>";
    }

    private String titleOf(String stream) {
        long n = (System.currentTimeMillis() - startTime) / TITLE_PERIOD_MS % 5 + 1;
        return stream + " - Track " + n;
    }

    private void stream(OutputStream out, String name, String client, boolean head) throws IOException {
        String headers = "HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + name
                + "\r\nicy-genre: Various\r\nicy-br: " + BITRATE + "\r\nicy-pub: 0\r\nCache-Control: no-cache\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        if (head) {
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(client.replaceFirst(":\\d+$", "") + "/" + name);
            lastStream = name;
        }
        try {
            // 128 kbit/s is 16000 bytes/s: about 38 frames a second, sent in tenths of a second
            while (true) {
                for (int i = 0; i < 4; i++) {
                    out.write(SILENT_FRAME);
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static void send(OutputStream out, int code, String type, byte[] body, boolean head) throws IOException {
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Internal Server Error";
        String headers = "HTTP/1.0 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    private static byte[] silentFrame() {
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = (byte) 0x64;
        return frame;
    }

    /** About one second of silence as MP3 frames. */
    private static byte[] mp3File() {
        byte[] body = new byte[SILENT_FRAME.length * 38];
        for (int i = 0; i < 38; i++) {
            System.arraycopy(SILENT_FRAME, 0, body, i * SILENT_FRAME.length, SILENT_FRAME.length);
        }
        return body;
    }

    /** Half a second of a 440 Hz tone, 8 kHz 8-bit mono PCM WAV. */
    private static byte[] wavFile() {
        int samples = 4000;
        byte[] wav = new byte[44 + samples];
        putAscii(wav, 0, "RIFF");
        putLe(wav, 4, 36 + samples, 4);
        putAscii(wav, 8, "WAVEfmt ");
        putLe(wav, 16, 16, 4);
        putLe(wav, 20, 1, 2);
        putLe(wav, 22, 1, 2);
        putLe(wav, 24, 8000, 4);
        putLe(wav, 28, 8000, 4);
        putLe(wav, 32, 1, 2);
        putLe(wav, 34, 8, 2);
        putAscii(wav, 36, "data");
        putLe(wav, 40, samples, 4);
        for (int i = 0; i < samples; i++) {
            wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        }
        return wav;
    }

    private static void putAscii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putLe(byte[] b, int at, int value, int size) {
        for (int i = 0; i < size; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
