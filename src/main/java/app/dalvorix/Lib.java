package app.dalvorix;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small shared helpers: two single-thread executors, each running its work in
 * order, and one main-thread handler.
 */
final class Lib {
    /** Local work, such as queueing files. */
    static final ExecutorService BG = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dalvorix-bg");
        // Daemon threads never keep the process alive on exit.
        t.setDaemon(true);
        return t;
    });

    /** Network work, such as sending pictures. */
    static final ExecutorService NET = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "dalvorix-net");
        t.setDaemon(true);
        return t;
    });

    /**
     * Posts run on the UI thread.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    private Lib() {
    }
}
