package app.dalvorix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Update check against the feed at Cfg.feed(). The feed is plain text, one key=value a line:
 * {@code code=<versionCode>}, {@code name=<versionName>}, {@code url=<where to get it>}.
 * The offer and the check times are kept in the app's preferences.
 */
final class UpdateCheck {
    private UpdateCheck() {
    }

    /** Small icon of the "updated" notification; UpdateReceiver sets the app's own. */
    static int SMALL_ICON = android.R.drawable.stat_sys_download_done;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String CHANNEL = "updates";

    /** What the feed offers. */
    private static final class Offer {
        final long code;
        final String name;
        final String url;

        Offer(long code, String name, String url) {
            this.code = code;
            this.name = name;
            this.url = url;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("dalvorix", Context.MODE_PRIVATE);
    }

    /** Checks at most once a day and tells once per newer version. */
    static void auto(Activity a) {
        String feed = Cfg.feed();
        if (feed.isEmpty()) return;
        SharedPreferences p = prefs(a);
        long now = System.currentTimeMillis();
        long last = p.getLong("upd_last", 0);
        // A clock set back (last in the future) allows a check again.
        if (now >= last && now - last < DAY_MS) return;
        p.edit().putLong("upd_last", now).apply();
        Context app = a.getApplicationContext();
        Lib.NET.execute(() -> {
            Offer o = readOrNull(feed);
            // Unreachable stays quiet; the next day tries again.
            if (o == null || !remember(app, o) || p.getLong("upd_told", 0) == o.code) return;
            Lib.MAIN.post(() -> {
                if (a.isFinishing() || a.isDestroyed()) return;
                show(a, o, "Version " + o.name + " is available.");
            });
        });
    }

    /** Reads the feed now and shows the answer in a dialog. */
    static void status(Activity a) {
        String feed = Cfg.feed();
        if (feed.isEmpty()) {
            show(a, null, "Updates are not set up in this build.");
            return;
        }
        Context app = a.getApplicationContext();
        Lib.NET.execute(() -> {
            final Offer f = readOrNull(feed);
            final boolean newer = f != null && remember(app, f);
            Lib.MAIN.post(() -> {
                if (a.isFinishing() || a.isDestroyed()) return;
                if (f == null) show(a, null, "The update server is not reachable. Try again later.");
                else if (newer) show(a, f, "Version " + f.name + " is available.");
                else show(a, null, "You have the newest version.");
            });
        });
    }

    /** The update button's text. */
    static String label(Context c) {
        if (Cfg.feed().isEmpty()) return "Updates not set up";
        SharedPreferences p = prefs(c);
        if (p.getLong("upd_code", 0) > installedCode(c))
            return "Version " + p.getString("upd_name", "") + " is waiting";
        return "Check for updates";
    }

    /** The installed version's name and code. */
    static String versionLine(Context c) {
        PackageInfo pi = info(c);
        return pi == null ? "" : "version " + pi.versionName + " (" + code(pi) + ")";
    }

    /** After the app was replaced: forget an offer now installed, post "updated to". */
    static void afterReplaced(Context c) {
        SharedPreferences p = prefs(c);
        if (p.getLong("upd_code", 0) <= installedCode(c))
            p.edit().remove("upd_code").remove("upd_name").remove("upd_url").apply();
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // minSdk is 26: a channel is always needed.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Updates",
                NotificationManager.IMPORTANCE_DEFAULT));
        PackageInfo pi = info(c);
        nm.notify(1, new Notification.Builder(c, CHANNEL).setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getString(R.string.app_name))
                .setContentText("Updated to " + (pi == null ? "" : pi.versionName))
                .setAutoCancel(true)
                .build());
    }

    /** Keeps a newer offer (true) or forgets any kept one (false). */
    private static boolean remember(Context c, Offer o) {
        SharedPreferences.Editor e = prefs(c).edit();
        boolean newer = o.code > installedCode(c);
        if (newer) e.putLong("upd_code", o.code).putString("upd_name", o.name).putString("upd_url", o.url);
        else e.remove("upd_code").remove("upd_name").remove("upd_url");
        e.apply();
        return newer;
    }

    /** A dialog with the text; with an offer also the button that opens its address. */
    private static void show(Activity a, Offer o, String text) {
        AlertDialog.Builder b = new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Updates")
                .setMessage(text);
        if (o == null) {
            b.setPositiveButton(android.R.string.ok, null);
        } else {
            prefs(a).edit().putLong("upd_told", o.code).apply();
            b.setPositiveButton("Open", (d, w) -> open(a, o.url))
                    .setNegativeButton("Later", null);
        }
        b.show();
    }

    private static void open(Activity a, String url) {
        try {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(a, "No app can open " + url, Toast.LENGTH_LONG).show();
        }
    }

    /** The feed's offer, or null when it cannot be read. */
    private static Offer readOrNull(String feed) {
        try {
            return read(feed);
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads and checks the feed; any fault is an IOException. */
    private static Offer read(String feed) throws IOException {
        HttpURLConnection h = (HttpURLConnection) new URL(feed).openConnection();
        h.setConnectTimeout(10_000);
        h.setReadTimeout(15_000);
        h.setUseCaches(false);
        try {
            if (h.getResponseCode() != 200) throw new IOException("HTTP " + h.getResponseCode());
            Properties p = new Properties();
            try (InputStream in = h.getInputStream()) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            long code = Long.parseLong(p.getProperty("code", "").trim());
            String name = p.getProperty("name", "").trim();
            String url = p.getProperty("url", "").trim();
            if (name.isEmpty() || !(url.startsWith("http://") || url.startsWith("https://")))
                throw new IOException("bad feed");
            return new Offer(code, name, url);
        } catch (NumberFormatException e) {
            throw new IOException("bad feed");
        } finally {
            h.disconnect();
        }
    }

    private static PackageInfo info(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private static long installedCode(Context c) {
        return code(info(c));
    }

    private static long code(PackageInfo pi) {
        if (pi == null) return 0;
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
    }
}
