/*
 * AudioHost: a stand-in for the remote audio host and the Shoutcast-style live station that the
 * app's playlist points at (this machine has neither). It is a working server, not canned answers:
 *
 *   GET /<name>   the file FOLDER/<name>, Content-Type from its extension, with Content-Length
 *   GET /stream   FOLDER/stream.mp3 sent over and over (at BITRATE) until the listener hangs up
 *   GET /7.html   the station status line, as Shoutcast stations serve it:
 *                 <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>
 *   anything else (missing file, directory, path outside FOLDER) answers 404.
 *
 * Start: java stubs/AudioHost.java [PORT] [FOLDER] [MAX_LISTENERS] [BITRATE]
 *        (defaults 18080, stubs/media, 32, 128)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioHost {
    static final Map<String, String> TYPES = Map.of(
            "mp3", "audio/mpeg", "ogg", "audio/ogg", "wav", "audio/wav", "m4a", "audio/mp4",
            "aac", "audio/aac", "flac", "audio/flac", "html", "text/html", "htm", "text/html",
            "txt", "text/plain", "json", "application/json");

    static Path folder;
    static int maxListeners;
    static int bitrate;
    static final AtomicInteger current = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> unique = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        folder = Paths.get(args.length > 1 ? args[1] : "stubs/media").toAbsolutePath().normalize();
        maxListeners = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        bitrate = args.length > 3 ? Integer.parseInt(args[3]) : 128;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", AudioHost::handle);
        // Each /stream listener holds its thread for as long as it listens, so the pool grows.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("AudioHost on port " + port + " serving " + folder);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                status(exchange);
            } else {
                file(exchange, path.substring(1));
            }
        } catch (IOException e) {
            // The client went away; nothing to answer.
        }
    }

    static void file(HttpExchange exchange, String name) throws IOException {
        Path file = folder.resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "404 Not Found: /" + name);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", typeOf(file));
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    /** Loops stream.mp3 to one listener, paced at the bitrate, until it hangs up. */
    static void stream(HttpExchange exchange) throws IOException {
        Path file = folder.resolve("stream.mp3");
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "404 Not Found: /stream");
            return;
        }
        if (current.get() >= maxListeners) {
            send(exchange, 503, "text/plain", "Server full");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        int now = current.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", titleOf(file));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long start = System.currentTimeMillis();
            long sent = 0;
            int burst = bitrate * 1000 / 8 * 2; // two seconds ahead, as stations fill a buffer
            while (true) {
                for (int off = 0; off < data.length; off += 4096) {
                    int len = Math.min(4096, data.length - off);
                    out.write(data, off, len);
                    out.flush();
                    sent += len;
                    long due = (sent - burst) * 8 / bitrate - (System.currentTimeMillis() - start);
                    if (due > 0) {
                        Thread.sleep(due);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            current.decrementAndGet();
        }
    }

    static void status(HttpExchange exchange) throws IOException {
        Path file = folder.resolve("stream.mp3");
        String title = Files.isRegularFile(file) ? titleOf(file) : "";
        String line = current.get() + ",1," + peak.get() + "," + maxListeners + "," + unique.size()
                + "," + bitrate + "," + title;
        send(exchange, 200, "text/html", "<html><body>" + line + "</body></html>");
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String typeOf(Path file) {
        String name = file.getFileName().toString();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return TYPES.getOrDefault(ext, "application/octet-stream");
    }

    /** The ID3v2.3/2.4 TIT2 frame of the file, else its file name. */
    static String titleOf(Path file) throws IOException {
        byte[] b = Files.readAllBytes(file);
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3' && (b[3] == 3 || b[3] == 4)) {
            int end = Math.min(b.length, 10 + syncsafe(b, 6));
            for (int i = 10; i + 10 <= end && b[i] != 0; ) {
                String id = new String(b, i, 4, StandardCharsets.ISO_8859_1);
                int size = b[3] == 4 ? syncsafe(b, i + 4) : ((b[i + 4] & 0xff) << 24
                        | (b[i + 5] & 0xff) << 16 | (b[i + 6] & 0xff) << 8 | (b[i + 7] & 0xff));
                if (id.equals("TIT2") && size > 1 && i + 10 + size <= end) {
                    String text = new String(b, i + 11, size - 1, switch (b[i + 10]) {
                        case 1 -> StandardCharsets.UTF_16;
                        case 2 -> StandardCharsets.UTF_16BE;
                        case 3 -> StandardCharsets.UTF_8;
                        default -> StandardCharsets.ISO_8859_1;
                    });
                    text = text.replace("\u0000", "").trim();
                    if (!text.isEmpty()) {
                        return text;
                    }
                }
                i += 10 + size;
            }
        }
        return file.getFileName().toString();
    }

    static int syncsafe(byte[] b, int i) {
        return (b[i] & 0x7f) << 21 | (b[i + 1] & 0x7f) << 14 | (b[i + 2] & 0x7f) << 7 | (b[i + 3] & 0x7f);
    }
}
