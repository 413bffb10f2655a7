package app.dalvorix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

/** Builds the payment link from the configured number and launches the payment apps on this device. */
final class Pay {

    private Pay() {}

    static final String SWISH_PKG = "se.bankgirot.swish";
    /** Vipps and MobilePay packages. */
    static final String[] VIPPS_PKGS = {"no.dnb.vipps", "dk.danskebank.mobilepay"};

    /** Normalized Swish number ("46" + 8-10 digits) or "" if it can't be accepted. */
    static String swishNumber(String raw) {
        if (raw == null) return "";
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) if (Character.isDigit(raw.charAt(i))) d.append(raw.charAt(i));
        String n = d.toString();
        // Digits only, then prefix rules: "0046…" loses two zeros, a single leading 0 becomes
        // "46". For example, "08-123 456 78" gives "46812345678".
        if (n.startsWith("0046")) n = n.substring(2);
        else if (n.startsWith("0")) n = "46" + n.substring(1);
        // Accepts 10 to 12 digits in total, starting with 46. Anything else yields "".
        return n.matches("46\\d{8,10}") ? n : "";
    }

    /** The Swish-normalized number with a leading "+", or "". */
    static String vippsNumber(String raw) {
        // A Vipps or MobilePay number is accepted only if it passes the same 46-prefix rule.
        String n = swishNumber(raw);            // shares the digit-aware cleanup
        return n.isEmpty() ? "" : "+" + n;
    }

    /** Keeps at most 50 letters, digits and common punctuation characters, trimmed. */
    static String cleanMessage(String m) {
        if (m == null) return "";
        StringBuilder b = new StringBuilder();
        // The limit is checked before appending, so at most 50 characters are kept. The trim can
        // shorten the result further.
        for (int i = 0; i < m.length() && b.length() < 50; i++) {
            char ch = m.charAt(i);
            if (Character.isLetterOrDigit(ch) || " .,-_!?:()".indexOf(ch) >= 0) b.append(ch);
        }
        return b.toString().trim();
    }

    /** Swish universal link or "" if the number can't be accepted. */
    static String swishUrl(String rawNumber, String rawMessage) {
        String n = swishNumber(rawNumber);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(rawMessage);
        // The message is percent-encoded. The number is digits only and needs no encoding.
        return "https://app.swish.nu/1/p/sw/?sw=" + n + (msg.isEmpty() ? "" : "&msg=" + Uri.encode(msg));
    }

    /** Data-URI form (swish://payment?data=<json>); fallback when the universal link fails to open. */
    static String swishDataUrl(String rawNumber, String rawMessage) {
        String n = swishNumber(rawNumber);
        if (n.isEmpty()) return "";
        String msg = cleanMessage(rawMessage);
        String json = "{\"version\":1,\"payee\":{\"value\":\"" + n + "\",\"editable\":false}"
                + (msg.isEmpty() ? "" : ",\"message\":{\"value\":\"" + msg.replace("\\", "").replace("\"", "") + "\",\"editable\":false}")
                + "}";
        return "swish://payment?data=" + Uri.encode(json);
    }

    /** True if the package is installed. */
    static boolean installed(Context c, String pkg) {
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException | RuntimeException e) { return false; }   // also covers SecurityException
    }

    static boolean swishAvailable() { return !swishNumber(Cfg.swishRaw()).isEmpty(); }
    static boolean vippsAvailable() { return !vippsNumber(Cfg.vippsRaw()).isEmpty(); }

    /** Open Swish pinned to its own package. Tries the universal link, then the swish:// data form.
     *  Returns 0 = opened, 1 = Swish not installed, 2 = nothing opened. */
    static int openSwish(Activity a, String msg) {
        String url = swishUrl(Cfg.swishRaw(), msg);
        // An invalid number returns 2 before the install check runs.
        if (url.isEmpty()) return 2;                        // invalid number
        if (!installed(a, SWISH_PKG)) return 1;             // Swish not installed
        for (String data : new String[]{url, swishDataUrl(Cfg.swishRaw(), msg)}) {
            try {
                // Pinning the package keeps either link from opening in a browser or another app.
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data)).setPackage(SWISH_PKG));
                return 0;
            } catch (ActivityNotFoundException | SecurityException e) { /* try next form */ }
        }
        return 2;
    }

    /** Vipps/MobilePay: copy the number first, then open the app.
     *  Returns 0 = opened, 1 = neither app installed, 2 = not possible. */
    static int openVipps(Activity a) {
        String num = vippsNumber(Cfg.vippsRaw());
        if (num.isEmpty()) return 2;
        String pkg = null;
        for (String p : VIPPS_PKGS) if (installed(a, p)) { pkg = p; break; }
        if (pkg == null) return 1;
        Intent li = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (li == null) return 2;
        // The number is copied only once a launch intent exists, because the plain launch carries
        // no payee.
        copySensitive(a, num);
        try { a.startActivity(li); return 0; }
        catch (ActivityNotFoundException | SecurityException e) { return 2; }
    }

    private static void copySensitive(Context c, String text) {
        ClipboardManager cm = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("", text);
        // On API 33 and later the IS_SENSITIVE extra keeps the number out of clipboard previews.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // flag the copied number as sensitive
            PersistableBundle pb = new PersistableBundle();
            pb.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(pb);
        }
        cm.setPrimaryClip(clip);
    }
}
