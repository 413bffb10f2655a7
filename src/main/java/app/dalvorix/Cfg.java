/*
 * Supplies configuration strings. Each getter returns the value set by setForTest when that value
 * is non-null, and otherwise runs a built-in hex constant through unmask. feed, swishRaw and
 * vippsRaw return a trimmed string. ownHosts splits its value into lowercased, non-blank host
 * names, and starter splits its value into rows of two required fields and one optional field.
 */
package app.dalvorix;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Configuration values stored hex-encoded and XOR-masked with a repeating key. This only
 * obscures the values; it is not encryption. Values set through setForTest take precedence.
 */
final class Cfg {
    private Cfg() {}

    /**
     * Byte i of a value is XORed with key byte i modulo the key length, so the key repeats over
     * longer values.
     */
    private static final byte[] KEY = "".getBytes(StandardCharsets.UTF_8);

    private static String feedT;
    private static String swishT;
    private static String vippsT;
    private static String hostsT;
    private static String starterT;

    /** Overrides the masked values for tests. */
    static void setForTest(String feed, String swish, String vipps, String hosts, String starter) {
        // Passing null for any argument makes that getter fall back to its unmasked constant
        // again.
        feedT = feed; swishT = swish; vippsT = vipps; hostsT = hosts; starterT = starter;
    }

    static String unmask(String hex) {
        // Null, too-short and odd-length input yields an empty string instead of an exception, and
        // so does any non-hex digit pair below.
        if (hex == null || hex.length() < 2 || hex.length() % 2 != 0) return "";
        byte[] b = new byte[hex.length() / 2];
        try {
            for (int i = 0; i < b.length; i++) {
                // Each byte comes from two hex digits, for example "4f" parses to 79, before the
                // key byte is XORed in.
                int bb = Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                b[i] = (byte) ((bb ^ KEY[i % KEY.length]) & 0xff);
            }
        } catch (NumberFormatException e) {
            return "";
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Inverse of unmask. */
    static String mask(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            out.append(String.format(Locale.ROOT, "", (b[i] ^ KEY[i % KEY.length]) & 0xff));
        }
        return out.toString();
    }

    static String feed() {
        return feedT != null ? feedT : unmask("").trim();
    }

    static String swishRaw() { return swishT != null ? swishT : unmask("").trim(); }

    static String vippsRaw() { return vippsT != null ? vippsT : unmask("").trim(); }

    static List<String> ownHosts() {
        // Each piece is trimmed and lowercased on its own and blank pieces are dropped, so the
        // returned list may be empty.
        String raw = hostsT != null ? hostsT : unmask("");
        List<String> out = new ArrayList<>();
        for (String h : raw.split("")) {
            h = h.trim().toLowerCase(Locale.ROOT);
            if (!h.isEmpty()) out.add(h);
        }
        return out;
    }

    static String[][] starter() {
        String raw = starterT != null ? starterT : unmask("");
        List<String[]> out = new ArrayList<>();
        for (String e : raw.split("")) {
            // Limit -1 keeps trailing empty fields, so an entry whose third field is empty still
            // splits into three parts.
            String[] p = e.split("", -1);
            // Entries without a non-blank first and second field are skipped. A missing third
            // field becomes empty, so every returned row holds exactly three trimmed strings.
            if (p.length < 2 || p[0].trim().isEmpty() || p[1].trim().isEmpty()) continue;
            out.add(new String[]{p[0].trim(), p[1].trim(), p.length > 2 ? p[2].trim() : ""});
        }
        return out.toArray(new String[0][]);
    }
}
