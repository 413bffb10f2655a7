package app.dalvorix;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The outbox: pictures queued in app storage until the pump sends them.
 * A refused picture is dropped; a wrong code or a failed send stops the pump
 * until its next run.
 */
final class Outbox {
    static final String DIR = "rail_out";
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);

    private Outbox() {
    }

    /** Fires on the UI thread after the queue or the pump state changes. */
    interface Listener {
        void changed();
    }

    private static Listener listener;

    static void setListener(Listener l) {
        listener = l;
    }

    /** Posts a change notice onto the main looper; safe from any thread. */
    private static void notifyUi() {
        Listener l = listener;
        if (l != null) Lib.MAIN.post(l::changed);
    }

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), DIR);
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /** Queued pictures, sorted by name. */
    static File[] files(Context c) {
        File[] f = dir(c).listFiles((d, n) -> n.endsWith(".jpg"));
        if (f == null) return new File[0];
        // Name order is the send order.
        Arrays.sort(f, (a, b) -> a.getName().compareTo(b.getName()));
        return f;
    }

    static int waiting(Context c) {
        return files(c).length;
    }

    /** Copies a picture from a file or a content Uri into the queue. */
    static void enqueue(Context c, Uri uri, File file, String name) throws IOException {
        File out = new File(dir(c), name);
        // Written to .part and then renamed, so files() (only .jpg names) never lists a
        // half-written picture. A name without .jpg is never sent.
        File tmp = new File(out.getPath() + ".part");
        try (OutputStream os = new FileOutputStream(tmp);
             InputStream in = open(c, uri, file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        }
        // The old file is removed first so the rename can take its place.
        if (out.exists() && !out.delete()) throw new IOException("cannot replace " + name);
        if (!tmp.renameTo(out)) throw new IOException("cannot queue " + name);
        notifyUi();
    }

    /** Queues a picture held in memory. */
    static void enqueueBytes(Context c, byte[] bytes, String name) throws IOException {
        if (bytes == null) throw new IOException("the picture cannot be read");
        File out = new File(dir(c), name);
        File tmp = new File(out.getPath() + ".part");
        try (OutputStream os = new FileOutputStream(tmp)) {
            os.write(bytes);
        }
        if (out.exists() && !out.delete()) throw new IOException("cannot replace " + name);
        if (!tmp.renameTo(out)) throw new IOException("cannot queue " + name);
        notifyUi();
    }

    private static InputStream open(Context c, Uri uri, File file) throws IOException {
        if (file != null) return new FileInputStream(file);
        InputStream in = uri == null ? null : c.getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("the picture cannot be read");
        return in;
    }

    /** Deletes every queued picture. */
    static void clear(Context c) {
        for (File f : files(c)) f.delete();
        notifyUi();
    }

    /**
     * Sends the queued pictures once, in name order. Runs on {@link Lib#NET};
     * only one pump runs at a time.
     */
    static void pump(Context c) {
        // Returns when the rail is off or another pump holds RUNNING; the later call is dropped,
        // not queued.
        if (!Store.railOn(c) || !RUNNING.compareAndSet(false, true)) return;
        try {
            Drop.Code code = Store.railCode(c);
            for (File f : files(c)) {
                // Without a code nothing is sent and every file stays queued.
                if (code == null) return;
                try {
                    Drop.send(code, f, f.getName());
                    // A file is deleted only after send returns without throwing.
                    f.delete();
                    Store.setRailLast(c, "ok");
                } catch (Drop.Refused e) {
                    if (e.code) {      // wrong code: stop
                        Store.setRailLast(c, "badcode:" + e.getMessage());
                        return;
                    }
                    f.delete();        // refused: drop only this file
                    Store.setRailLast(c, "refused:" + e.getMessage());
                } catch (Exception e) {
                    // Any other failure keeps this file and stops, so later files wait and name
                    // order holds.
                    Store.setRailLast(c, "offline");
                    return;            // wait for the next trigger
                } finally {
                    notifyUi();
                }
            }
        } finally {
            RUNNING.set(false);
            notifyUi();
        }
    }

    /** Schedules a pump on the network executor. */
    static void pumpLater(Context c) {
        // The application context keeps the queued task from holding an Activity.
        Context app = c.getApplicationContext();
        Lib.NET.execute(() -> pump(app));
    }

    /**
     * Queues the saved picture on {@link Lib#BG}, then pumps. Failures show
     * in the rail status line.
     */
    static void keepLater(Context c, Saver.Saved s) {
        if (!Store.railOn(c) || s == null || s.name == null) return;
        Context app = c.getApplicationContext();
        Lib.BG.execute(() -> {
            try {
                // A Uri or file is copied when present; otherwise the bytes are written under
                // jpgName().
                if (s.uri != null || s.file != null)
                    enqueue(app, s.uri, s.file, s.name);
                else
                    enqueueBytes(app, s.jpeg, s.jpgName());
            } catch (IOException e) {
                // A failure to queue shows as refused, and no pump is started.
                Store.setRailLast(app, "refused:" + e.getMessage());
                notifyUi();
                return;
            }
            pumpLater(app);
        });
    }

    /** The status line for the rail; empty when the rail is off. */
    static String statusLine(Context c) {
        if (!Store.railOn(c)) return "";
        String last = Store.railLast(c);
        int n = waiting(c);
        // Priority: wrong code, then waiting count, then refused, then ok or on. substring(8)
        // strips "badcode:" or "refused:", both 8 characters.
        if (last.startsWith("badcode:"))
            return c.getString(R.string.rail_st_badcode, last.substring(8));
        if (n > 0)
            return last.equals("offline") ? c.getString(R.string.rail_st_offline, n)
                    : c.getString(R.string.rail_st_sending, n);
        if (last.startsWith("refused:"))
            return c.getString(R.string.rail_st_refused, last.substring(8));
        return c.getString(last.equals("ok") ? R.string.rail_st_ok : R.string.rail_st_on);
    }
}
