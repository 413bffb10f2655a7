package box;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the box server the rail sends kept pictures to (and for the update feed's
 * server). Runs on 127.0.0.1 only. One box: GET /<box>/me checks the secret, POST
 * /<box>/put?name=... stores a JPEG in the folder under that name. GET /feed serves
 * feed.txt from the folder. The secret is kept in the folder's .secret file, so a restart
 * on the same folder takes the same code.
 */
public class BoxServer {
    private static final int MAX_BYTES = 50 << 20;

    private final HttpServer http;
    private final File folder;
    private final String name;
    private final String secret;
    private final List<String> received = new ArrayList<>();

    private BoxServer(int port, File folder, String name, String secret) throws IOException {
        this.folder = folder;
        this.name = name;
        this.secret = secret;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        System.out.println("box server: paste this code: " + code());
    }

    /** Starts box "box" with the folder's secret, made at random on first use. */
    public static BoxServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        File f = new File(folder, ".secret");
        String s = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim() : "";
        if (s.isEmpty()) {
            byte[] b = new byte[12];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x & 0xff));
            s = sb.toString();
            Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
        }
        return new BoxServer(port, folder, "box", s);
    }

    /** Starts a box with a given name and secret. */
    public static BoxServer start(int port, File folder, String name, String secret) throws IOException {
        folder.mkdirs();
        return new BoxServer(port, folder, name, secret);
    }

    /** The line a user pastes into the app. */
    public String code() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name + "#" + secret;
    }

    /** Names stored so far, in arrival order. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getRawPath();
            if (path.equals("/feed")) {
                File f = new File(folder, "feed.txt");
                if (f.isFile()) reply(x, 200, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                else reply(x, 404, "no feed");
                return;
            }
            if (!path.startsWith("/" + name + "/")) {
                reply(x, 404, "no such box");
                return;
            }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            byte[] want = ("Bearer " + secret).getBytes(StandardCharsets.UTF_8);
            if (auth == null || !MessageDigest.isEqual(want, auth.getBytes(StandardCharsets.UTF_8))) {
                reply(x, 403, "wrong secret for box " + name);
                return;
            }
            String op = path.substring(name.length() + 2);
            if (op.equals("me") && x.getRequestMethod().equals("GET")) {
                reply(x, 200, name);
            } else if (op.equals("put") && x.getRequestMethod().equals("POST")) {
                put(x);
            } else {
                reply(x, 400, "unknown request");
            }
        } finally {
            x.close();
        }
    }

    private void put(HttpExchange x) throws IOException {
        String q = x.getRequestURI().getRawQuery();
        String file = q != null && q.startsWith("name=") ? URLDecoder.decode(q.substring(5), "UTF-8") : "";
        if (file.isEmpty() || file.length() > 128 || file.startsWith(".")
                || file.contains("/") || file.contains("\\")) {
            reply(x, 400, "bad name");
            return;
        }
        // Read to the end (the sender waits for that), keeping at most MAX_BYTES.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        long total = 0;
        try (InputStream in = x.getRequestBody()) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total <= MAX_BYTES) body.write(buf, 0, n);
            }
        }
        if (total > MAX_BYTES) {
            reply(x, 413, file + " is too large");
            return;
        }
        byte[] b = body.toByteArray();
        if (b.length < 3 || (b[0] & 0xff) != 0xFF || (b[1] & 0xff) != 0xD8 || (b[2] & 0xff) != 0xFF) {
            reply(x, 415, file + " is not a JPEG");
            return;
        }
        File tmp = new File(folder, "." + file + ".part");
        try (OutputStream os = new FileOutputStream(tmp)) {
            os.write(b);
        }
        Files.move(tmp.toPath(), new File(folder, file).toPath(), StandardCopyOption.REPLACE_EXISTING);
        synchronized (this) {
            received.add(file);
        }
        System.out.println("box server: stored " + file);
        reply(x, 200, "stored " + file);
    }

    private static void reply(HttpExchange x, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(status, b.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(b);
        }
    }

    /** Runs on its own: BoxServer <port> <folder>; stops when the process is ended. */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: BoxServer <port> <folder>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
