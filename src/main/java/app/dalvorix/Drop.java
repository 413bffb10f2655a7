package app.dalvorix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Rail client: talks plain HTTP to the box server. A code is one line,
 * {@code http://host:port/<box>#<secret>}: the box's name, its server and the secret.
 * Requests go to {@code <server>/<box>/me} and {@code <server>/<box>/put?name=...}
 * with the secret as a bearer token.
 */
final class Drop {
    private Drop() {
    }

    /** A parsed rail code. */
    static final class Code {
        final String name;
        final String server;   // scheme://host[:port], no trailing slash
        final String secret;

        private Code(String name, String server, String secret) {
            this.name = name;
            this.server = server;
            this.secret = secret;
        }
    }

    /** The server said no: code=true for a wrong code, false for this picture only. */
    static final class Refused extends IOException {
        final boolean code;

        Refused(boolean code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** The code in the pasted text, or null when it is empty or malformed. */
    static Code parse(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        try {
            URI u = new URI(text.trim());
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String path = u.getRawPath();
            String secret = u.getRawFragment();
            if (!(scheme.equals("http") || scheme.equals("https")) || u.getHost() == null
                    || u.getRawUserInfo() != null || u.getRawQuery() != null
                    || path == null || !path.matches("/[A-Za-z0-9_-][A-Za-z0-9._-]{0,63}")
                    || secret == null || !secret.matches("[A-Za-z0-9._~-]{1,200}")) return null;
            String server = scheme + "://" + u.getRawAuthority();
            return new Code(path.substring(1), server, secret);
        } catch (Exception e) {
            return null;
        }
    }

    /** Asks the server whether the code is good. */
    static void me(Code code) throws IOException {
        HttpURLConnection h = open(code, "/me");
        try {
            answer(h, false);
        } finally {
            h.disconnect();
        }
    }

    /** Uploads one JPEG under the given name. */
    static void send(Code code, File file, String name) throws IOException {
        HttpURLConnection h = open(code, "/put?name="
                + URLEncoder.encode(name, StandardCharsets.UTF_8.name()));
        try {
            h.setRequestMethod("POST");
            h.setDoOutput(true);
            h.setRequestProperty("Content-Type", "image/jpeg");
            h.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream os = h.getOutputStream()) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }
            answer(h, true);
        } finally {
            h.disconnect();
        }
    }

    private static HttpURLConnection open(Code code, String tail) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(code.server + "/" + code.name + tail)
                .openConnection();
        h.setConnectTimeout(10_000);
        h.setReadTimeout(30_000);
        h.setUseCaches(false);
        h.setRequestProperty("Authorization", "Bearer " + code.secret);
        return h;
    }

    /**
     * Returns on 2xx. 401, 403 and 404 (no such box) refuse the code; other 4xx refuse the
     * picture when one was sent; anything else is a plain failure. The server's words are the
     * message.
     */
    private static void answer(HttpURLConnection h, boolean picture) throws IOException {
        int st = h.getResponseCode();
        if (st >= 200 && st < 300) {
            read(h.getInputStream());
            return;
        }
        String msg = read(h.getErrorStream());
        if (msg.isEmpty()) msg = "HTTP " + st;
        if (st == 401 || st == 403 || st == 404) throw new Refused(true, msg);
        if (picture && st >= 400 && st < 500) throw new Refused(false, msg);
        throw new IOException(msg);
    }

    /** At most 300 characters of a response body, trimmed; "" when there is none. */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = s.read(buf)) > 0 && out.size() < 4096) out.write(buf, 0, n);
            String t = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
            return t.length() > 300 ? t.substring(0, 300) : t;
        }
    }
}
