package app.dalvorix;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept in shared preferences: capture, save formats, screen size
 * and the rail.
 */
final class Store {

    /** Shutter hold choices in ms, indexed by the settings chips. */
    static final int[] HOLD_MS = {1000, 1500, 2000};
    static final int MAX_SHOTS = 4;

    private Store() {
    }

    private static SharedPreferences prefs(Context c) {
        // Every setting lives in this one private preferences file.
        return c.getSharedPreferences("dalvorix", Context.MODE_PRIVATE);
    }

    /** Auto-capture when the document is steady. Default on. */
    static boolean autoCapture(Context c) {
        return prefs(c).getBoolean("auto", true);
    }

    static void setAutoCapture(Context c, boolean on) {
        prefs(c).edit().putBoolean("auto", on).apply();
    }

    /** How long the frame must stay put before the shutter fires. */
    static int holdMs(Context c) {
        // A stored value that is not one of the HOLD_MS choices reads as 1500, so exactly one hold
        // chip is always selected.
        int v = prefs(c).getInt("hold", 1500);
        for (int h : HOLD_MS) {
            if (h == v) {
                return v;
            }
        }
        return 1500;
    }

    static void setHoldMs(Context c, int ms) {
        prefs(c).edit().putInt("hold", ms).apply();
    }

    /** Pictures per shot (1..MAX_SHOTS). */
    static int shots(Context c) {
        // Clamped on read as well as on write. A stored 7 reads as 4, and 0 reads as 1.
        return Math.max(1, Math.min(MAX_SHOTS, prefs(c).getInt("shots", 1)));
    }

    static void setShots(Context c, int n) {
        prefs(c).edit().putInt("shots", Math.max(1, Math.min(MAX_SHOTS, n))).apply();
    }

    /** Save a JPG per shot. Default on, and always on while PDF is off. */
    static boolean saveJpg(Context c) {
        // Reads true whenever PDF is off, even if save_jpg is false, so at least one format is
        // always reported.
        return prefs(c).getBoolean("save_jpg", true)
                || !prefs(c).getBoolean("save_pdf", false);
    }

    /** Save a PDF. Default off. */
    static boolean savePdf(Context c) {
        return prefs(c).getBoolean("save_pdf", false);
    }

    static void setSaveJpg(Context c, boolean on) {
        SharedPreferences.Editor e = prefs(c).edit().putBoolean("save_jpg", on);
        if (!on) {
            e.putBoolean("save_pdf", true); // never leave zero formats
        }
        e.apply();
    }

    static void setSavePdf(Context c, boolean on) {
        SharedPreferences.Editor e = prefs(c).edit().putBoolean("save_pdf", on);
        if (!on) {
            e.putBoolean("save_jpg", true); // never leave zero formats
        }
        e.apply();
    }

    /** Which screen size the layout is forced for: auto, phone, tablet. */
    static String screen(Context c) {
        return prefs(c).getString("screen", "auto");
    }

    static void setScreen(Context c, String s) {
        prefs(c).edit().putString("screen", s).apply();
    }

    /** Rail switch; only on while a valid rail code is set. */
    static boolean railOn(Context c) {
        // A stored rail_on of true still reads false while the stored code does not parse.
        return prefs(c).getBoolean("rail_on", false) && railCode(c) != null;
    }

    static void setRailOn(Context c, boolean on) {
        prefs(c).edit().putBoolean("rail_on", on).apply();
    }

    /** Box mode: on while the rail is on or the box was ticked. */
    static boolean railBox(Context c) {
        // Stays true while the rail is on, whatever rail_box holds.
        return railOn(c) || prefs(c).getBoolean("rail_box", false);
    }

    static void setRailBox(Context c, boolean on) {
        prefs(c).edit().putBoolean("rail_box", on).apply();
    }

    /** The parsed rail code, or null. */
    static Drop.Code railCode(Context c) {
        // Parsed on every read. An unset code is the empty string.
        return Drop.parse(prefs(c).getString("rail_code", ""));
    }

    static String railCodeText(Context c) {
        return prefs(c).getString("rail_code", "");
    }

    static void setRailCode(Context c, String text) {
        // Null is stored as the empty string. Other text is trimmed.
        prefs(c).edit().putString("rail_code", text == null ? "" : text.trim()).apply();
    }

    /** Last rail status line. */
    static String railLast(Context c) {
        return prefs(c).getString("rail_last", "");
    }

    static void setRailLast(Context c, String line) {
        prefs(c).edit().putString("rail_last", line).apply();
    }

    /** Whether camera permission was already asked. */
    static boolean cameraAsked(Context c) {
        return prefs(c).getBoolean("camera_asked", false);
    }

    static void setCameraAsked(Context c) {
        prefs(c).edit().putBoolean("camera_asked", true).apply();
    }
}
