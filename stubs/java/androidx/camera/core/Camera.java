package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for CameraX and the camera: no camera device exists here, so the bound camera looks
 * at pictures, the JPEG files of the folder named by the system property camera.pictures, sorted
 * by name. It sees one at a time and moves on to the next after each capture, wrapping round.
 * While the owner is started, the preview shows that picture and the analyzer gets a frame of it
 * about every 100 ms (none while it still holds one).
 */
public final class Camera {
    private final LifecycleOwner owner;
    private final File[] pics;
    private final Preview preview;
    private final ImageAnalysis analysis;
    private final ImageCapture capture;
    private final CameraControl control = new CameraControl();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService cam = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "camera");
        t.setDaemon(true);
        return t;
    });
    private volatile int at;         // the picture in view
    private volatile boolean held;   // the analyzer still holds a frame
    // Camera thread only: which picture the frame below was made from, and the frame (NV21-like
    // layout: luma rows, then V and U interleaved at half resolution, rows padded to 64).
    private int loaded = -1, fw, fh, row;
    private byte[] luma, chroma;

    /** Binds the use cases and starts looking at picture {@code first}. */
    public Camera(LifecycleOwner owner, int first, UseCase... cases) {
        this.owner = owner;
        pics = pictures();
        at = pics.length == 0 ? 0 : first % pics.length;
        Preview p = null;
        ImageAnalysis a = null;
        ImageCapture c = null;
        for (UseCase u : cases) {
            if (u instanceof Preview) p = (Preview) u;
            else if (u instanceof ImageAnalysis) a = (ImageAnalysis) u;
            else if (u instanceof ImageCapture) c = (ImageCapture) u;
        }
        preview = p;
        analysis = a;
        capture = c;
        if (c != null) c.camera = this;
        cam.scheduleWithFixedDelay(this::tick, 0, 100, TimeUnit.MILLISECONDS);
    }

    public CameraControl getCameraControl() {
        return control;
    }

    /** Unbinds: no more frames or captures; returns the picture in view. */
    public int stop() {
        // A capture already asked for still completes.
        cam.shutdown();
        if (capture != null && capture.camera == this) capture.camera = null;
        return at;
    }

    private static File[] pictures() {
        String d = System.getProperty("camera.pictures", "");
        File[] fs = d.isEmpty() ? null : new File(d).listFiles(
                (dir, n) -> n.toLowerCase(Locale.ROOT).matches(".*\\.jpe?g"));
        if (fs == null) return new File[0];
        Arrays.sort(fs, Comparator.comparing(File::getName));
        return fs;
    }

    private void tick() {
        Lifecycle.State s = owner.getLifecycle().getCurrentState();
        if (s == Lifecycle.State.DESTROYED) {
            stop();
            return;
        }
        if (pics.length == 0 || !s.isAtLeast(Lifecycle.State.STARTED)) return;
        if (loaded != at) load(at);
        ImageAnalysis.Analyzer an = analysis == null ? null : analysis.analyzer;
        if (an == null || held || luma == null) return;
        held = true;
        int cl = chroma.length - 1;
        ImageProxy f = new ImageProxy(fw, fh, new ImageProxy.PlaneProxy[]{
                new ImageProxy.PlaneProxy(luma, 0, luma.length, row, 1),
                new ImageProxy.PlaneProxy(chroma, 1, cl, row, 2),
                new ImageProxy.PlaneProxy(chroma, 0, cl, row, 2)},
                System.nanoTime(), () -> held = false);
        try {
            analysis.executor.execute(() -> an.analyze(f));
        } catch (RejectedExecutionException e) {
            held = false;
        }
    }

    /** Decodes picture i for the preview and makes its analysis frame. */
    private void load(int i) {
        loaded = i;
        luma = null;
        String path = pics[i].getPath();
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0) return;
        Size ps = bound(preview, 1280, 960);
        o.inJustDecodeBounds = false;
        o.inSampleSize = 1;
        while (o.outWidth / (o.inSampleSize * 2) >= ps.getWidth()
                && o.outHeight / (o.inSampleSize * 2) >= ps.getHeight()) o.inSampleSize *= 2;
        Bitmap b = BitmapFactory.decodeFile(path, o);
        if (b == null) return;
        Preview.SurfaceProvider sp = preview == null ? null : preview.provider;
        if (sp != null) main.post(() -> sp.show(b));

        // Frame near the asked size with the picture's aspect: 1600x1200 gives 640x480.
        Size as = bound(analysis, 640, 480);
        double k = Math.sqrt((double) as.getWidth() * as.getHeight() / b.getWidth() / b.getHeight());
        int w = Math.max(2, (int) Math.round(b.getWidth() * k / 2) * 2);
        int h = Math.max(2, (int) Math.round(b.getHeight() * k / 2) * 2);
        int[] px = new int[w * h];
        Bitmap.createScaledBitmap(b, w, h, true).getPixels(px, 0, w, 0, 0, w, h);
        int r = (w + 63) / 64 * 64;
        // The last row of each plane is not padded, as in camera buffers.
        byte[] y = new byte[r * (h - 1) + w], c = new byte[r * (h / 2 - 1) + w];
        for (int j = 0; j < h; j++)
            for (int x = 0; x < w; x++) y[j * r + x] = (byte) lum(px[j * w + x]);
        for (int j = 0; j < h / 2; j++) {
            for (int x = 0; x < w / 2; x++) {
                int rs = 0, gs = 0, bs = 0;
                for (int d = 0; d < 4; d++) {
                    int p = px[(j * 2 + d / 2) * w + x * 2 + d % 2];
                    rs += (p >> 16) & 0xFF;
                    gs += (p >> 8) & 0xFF;
                    bs += p & 0xFF;
                }
                // Full-range BT.601, as in JPEG.
                float lu = (0.299f * rs + 0.587f * gs + 0.114f * bs) / 4;
                c[j * r + x * 2] = clamp(128 + 0.713f * (rs / 4f - lu));
                c[j * r + x * 2 + 1] = clamp(128 + 0.564f * (bs / 4f - lu));
            }
        }
        fw = w;
        fh = h;
        row = r;
        chroma = c;
        luma = y;
    }

    private static int lum(int p) {
        return Math.round(0.299f * ((p >> 16) & 0xFF) + 0.587f * ((p >> 8) & 0xFF) + 0.114f * (p & 0xFF));
    }

    private static byte clamp(float v) {
        return (byte) Math.max(0, Math.min(255, Math.round(v)));
    }

    private static Size bound(UseCase u, int w, int h) {
        return u == null || u.selector == null || u.selector.getResolutionStrategy() == null
                ? new Size(w, h) : u.selector.getResolutionStrategy().getBoundSize();
    }

    /** Takes the picture in view, then looks at the next one. */
    void capture(Executor e, ImageCapture.OnImageCapturedCallback cb) {
        try {
            cam.execute(() -> {
                byte[] jpeg;
                try {
                    jpeg = pics.length == 0 ? null : Files.readAllBytes(pics[at].toPath());
                } catch (IOException x) {
                    jpeg = null;
                }
                if (jpeg == null) {
                    failed(e, cb, "no picture");
                    return;
                }
                at = (at + 1) % pics.length;
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
                ImageProxy p = new ImageProxy(o.outWidth, o.outHeight, new ImageProxy.PlaneProxy[]{
                        new ImageProxy.PlaneProxy(jpeg, 0, jpeg.length, 0, 0)}, System.nanoTime(), null);
                run(e, () -> cb.onCaptureSuccess(p));
            });
        } catch (RejectedExecutionException x) {
            failed(e, cb, "camera closed");
        }
    }

    static void failed(Executor e, ImageCapture.OnImageCapturedCallback cb, String why) {
        run(e, () -> cb.onError(new ImageCaptureException(why)));
    }

    private static void run(Executor e, Runnable r) {
        try {
            e.execute(r);
        } catch (RejectedExecutionException ignored) {
            // the caller has shut its executor down
        }
    }
}
