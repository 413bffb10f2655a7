package app.dalvorix;

/**
 * The shutter's eye: smooths the detection jitter into one outline and
 * decides when the document has held still long enough to capture.
 *
 * The steady timer restarts whenever a detected corner moves more than
 * STILL_FRAC of the diagonal away from the anchor.
 */
final class Tracker {

    /**
     * For a 1920x1080 frame, diag is about 2202.9, so drift up to about 48.5 px counts as still,
     * and a mean jump over about 154.2 px counts as a new document.
     */
    static final double STILL_FRAC = 0.022; // allowed drift, fraction of diag
    static final double JUMP_FRAC = 0.070;  // larger jump == new document
    static final long HOLD_MS = 700;        // grace before the outline fades

    final double diag;
    /**
     * Eight values, x and y for four corners. update() reads raw[0..7], so raw needs at least 8
     * entries.
     */
    double[] shown;            // smoothed outline as seen [p1x,p1y,...]
    private double[] anchor;   // standstill reference
    private long stableSince = -1;
    private long lastSeen = -1;
    private double lastScore;

    Tracker(double frameWidth, double frameHeight) {
        diag = Math.hypot(frameWidth, frameHeight);
    }

    /**
     * Feed one frame's result. raw may be null; score is kept as the last
     * score when raw is present.
     */
    void update(double[] raw, double score, long now) {
        if (raw != null) {
            lastScore = score;
            lastSeen = now;
            if (shown == null || Geo.meanCornerDist(shown, raw) > JUMP_FRAC * diag) {
                // Nothing shown yet, or a different document: snap.
                shown = raw.clone();
                anchor = raw.clone();
                stableSince = now;
            } else {
                for (int i = 0; i < 8; i++) {
                    // Moves halfway toward each detection. For example, shown 100 and raw 110 give
                    // 105.
                    shown[i] += 0.5 * (raw[i] - shown[i]); // light smoothing
                }
                // Moved too far from the anchor: new anchor, timer restarts.
                if (Geo.maxCornerDist(anchor, raw) > STILL_FRAC * diag) {
                    anchor = raw.clone();
                    stableSince = now;
                }
            }
        } else if (shown != null && now - lastSeen > HOLD_MS) {
            shown = null;
            anchor = null;
            stableSince = -1;
        } else if (shown != null) {
            stableSince = -1; // brief miss: hold position, timer restarts
        }
        // After a brief miss, the next detection restarts the timer from this frame.
        if (shown != null && stableSince < 0 && raw != null) {
            stableSince = now;
        }
    }

    boolean hasOutline() {
        return shown != null;
    }

    /** 0..1 progress toward a shutter at needMs steady, 0 while drifting/lost. */
    float progress(long now, long needMs) {
        // Progress drops to 0 once 250 ms pass without a detection, though the outline stays shown
        // until HOLD_MS.
        if (shown == null || stableSince < 0 || now - lastSeen > 250) {
            return 0f;
        }
        // With needMs 1500 and 750 ms steady, this gives 0.5. needMs must be positive.
        return Math.min(1f, (float) (now - stableSince) / needMs);
    }

    /** The smoothed outline to draw, as seen. */
    double[] outline() {
        // Returns a copy, so callers cannot move the tracked outline.
        return shown == null ? null : shown.clone();
    }

    void reset() {
        shown = null;
        anchor = null;
        stableSince = -1;
        lastSeen = -1;
    }

    double lastScore() {
        return lastScore;
    }
}
