/*
 * Converts each camera frame to a small, upright Img, then in process finds the sheet with Detect
 * and feeds the outline to the Tracker. It checks lighting on every second frame that has an
 * outline, with a three-check debounce, and reports hold progress to the listener as a Live.
 * Synchronized methods and volatile fields carry the state that other threads set. After a
 * capture, setHoldOff keeps progress at zero until the sheet leaves or moves away. When auto is on
 * and progress reaches 1, trigger is set and the analyzer turns inactive until setActive(true).
 */
package app.dalvorix;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

/**
 * Analyses camera frames: finds the sheet, feeds a {@link Tracker}, which
 * does the stillness hold, and checks the lighting.
 */
final class LiveAnalyzer implements ImageAnalysis.Analyzer {
    interface Listener {
        void onLive(Live live);
    }

    static final class Live {
        double[] quad;
        int imgW, imgH;
        float progress;     // hold progress
        int lightFlags;     // Light.* bits, already debounced
        boolean holdOff;    // the hold is gated after a capture
        boolean trigger;    // hold complete and auto-capture is on
    }

    private final Listener listener;
    private volatile boolean active = true, auto = true;
    private Tracker tracker;

    private volatile int holdMs = 1500;
    private int shownFlags, goodRun, badRun;
    private int frame;
    private volatile double[] lastQuad;
    private volatile int lastW, lastH;
    private volatile Region region;
    private boolean holdOff, holdMoved, holdGone;
    private double[] holdRef;
    private static final double HOLD_MOVE_FRAC = 0.10;
    /**
     * Copy buffers reused from frame to frame.
     */
    private byte[] yb, ub, vb;

    LiveAnalyzer(Listener l) {
        listener = l;
    }

    void setActive(boolean on) {
        active = on;
        // Turning on again clears the tracker and the light debounce, so an old hold does not
        // carry over.
        if (on) reset();
    }

    void setAuto(boolean on) {
        auto = on;
    }

    synchronized void setRegion(Region r) {
        region = r;
        // A new region drops the old outline and tracker state.
        lastQuad = null;
        reset();
    }

    Region region() {
        return region;
    }

    void setHoldMs(int ms) {
        holdMs = ms;
    }

    /** Gates the hold until the sheet leaves the frame or moves away from
     * {@code ref}. */
    synchronized void setHoldOff(boolean on, double[] ref) {
        holdOff = on;
        // The reference pose is cloned, so the caller's later changes to its array have no effect
        // here.
        holdRef = ref == null ? null : ref.clone();
        holdMoved = holdGone = false;
    }

    synchronized void reset() {
        tracker = null;
        shownFlags = goodRun = badRun = 0;
    }

    double[] lastQuad() {
        return lastQuad == null ? null : lastQuad.clone();
    }

    int lastW() {
        return lastW;
    }

    int lastH() {
        return lastH;
    }

    @Override
    public void analyze(ImageProxy p) {
        try {
            if (!active) return;
            Img im = toImg(p);
            if (im == null) return;
            // CameraX timestamps are nanoseconds; the tracker works in milliseconds.
            long now = p.getImageInfo().getTimestamp() / 1_000_000;
            process(im, now);
        } catch (RuntimeException ignored) {
        } finally {
            // The frame is closed in every case so CameraX can deliver the next one; a runtime
            // error only skips that frame.
            p.close();
        }
    }

    /** Grades one frame and updates the tracker. */
    synchronized Live process(Img im, long nowMs) {
        // The tracker is rebuilt when the frame diagonal changes; swapping width and height keeps
        // the diagonal and so keeps the tracker.
        if (tracker == null || tracker.diag != Math.hypot(im.w, im.h)) {
            tracker = new Tracker(im.w, im.h);
        }
        Detect.Result d = Detect.find(im, tracker.outline(), region);
        // A miss reaches the tracker as a null outline with score 0.
        tracker.update(d == null ? null : d.q, d == null ? 0.0 : d.score, nowMs);

        Live l = new Live();
        l.imgW = im.w;
        l.imgH = im.h;
        l.quad = tracker.outline();
        lastQuad = l.quad;
        lastW = im.w;
        lastH = im.h;

        // frame counts only frames with an outline, so light is checked on every other one.
        if (l.quad != null && (frame++ % 2 == 0)) {
            double asp = Geo.aspect(l.quad, im.w, im.h);
            // Light image is 160 wide, with height from the aspect clamped to 24..240; asp 0.75
            // gives 213.
            int lw = 160, lh = Math.max(24, Math.min(240, Math.round(lw / (float) asp)));
            float[][] yc = Warp.smallYC(im, l.quad, lw, lh);
            Light.Result lr = Light.check(yc[0], yc[1], lw, lh, im.meanLuma());
            // Three bad checks in a row show the flags and three good ones clear them: about six
            // outline frames each way.
            if (lr.flags != 0) {
                badRun++;
                goodRun = 0;
                if (badRun >= 3) shownFlags = lr.flags;
            } else {
                goodRun++;
                badRun = 0;
                if (goodRun >= 3) shownFlags = 0;
            }
        }
        // Losing the outline clears the light state at once.
        if (l.quad == null) {
            shownFlags = goodRun = badRun = 0;
        }
        l.lightFlags = shownFlags;

        l.progress = tracker.progress(nowMs, holdMs);

        // Held off after a capture: arm again once the outline is gone, or
        // once its corners have moved far enough from the reference pose.
        if (holdOff) {
            if (l.quad == null) holdGone = true;
            else if (holdRef != null
                    && Geo.meanCornerDist(l.quad, holdRef) > Math.hypot(im.w, im.h) * HOLD_MOVE_FRAC)
                holdMoved = true;
            // holdGone and holdMoved stay set until the next setHoldOff, so the hold re-arms once.
            if (holdGone || holdMoved) holdOff = false;
        }
        l.holdOff = holdOff;
        if (holdOff) l.progress = 0;

        // Turning inactive makes analyze skip later frames, so one hold fires one trigger.
        if (auto && active && l.progress >= 1f) {
            l.trigger = true;
            active = false;
        }
        if (listener != null) listener.onLive(l);
        return l;
    }

    /** Builds a grading {@link Img} from the YUV frame, near 320 px wide. */
    private Img toImg(ImageProxy p) {
        ImageProxy.PlaneProxy[] pl = p.getPlanes();
        if (pl.length < 3) return null;
        yb = copy(pl[0].getBuffer(), yb);
        ub = copy(pl[1].getBuffer(), ub);
        vb = copy(pl[2].getBuffer(), vb);
        // Picks an integer factor that brings the width near 320: 1280 gives 4, 1920 gives 6, 640
        // gives 2.
        int shrink = Math.max(1, Math.round(p.getWidth() / 320f));
        return Img.fromYuv(yb, pl[0].getRowStride(), pl[0].getPixelStride(),
                ub, pl[1].getRowStride(), pl[1].getPixelStride(),
                vb, pl[2].getRowStride(), pl[2].getPixelStride(),
                p.getWidth(), p.getHeight(), p.getImageInfo().getRotationDegrees(), shrink);
    }

    private static byte[] copy(ByteBuffer b, byte[] reuse) {
        int n = b.remaining();
        byte[] r = reuse != null && reuse.length >= n ? reuse : new byte[n];
        // Reading through a duplicate leaves the plane buffer's position unchanged; the reused
        // array may be longer than n.
        b.duplicate().get(r, 0, n);
        return r;
    }
}
