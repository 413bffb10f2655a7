package app.dalvorix;

import java.util.Locale;

// Viewport math: an image is shown at 'scale' within a (vw x vh) view and can be
// panned so the visible window shows dst = src * scale + (tx, ty). Scale 1 = 100%.
final class Zoom {
    static final float MAX_PIXEL_ZOOM = 4f;
    float tx, ty;
    float vw = 1, vh = 1, iw = 1, ih = 1, scale = 1;

    void setView(float w, float h) {
        boolean first = vw <= 1 && vh <= 1;
        // oldFit and wasFit must be read before vw and vh change. That way an image that fitted
        // keeps fitting after a resize.
        float oldFit = fit();
        boolean wasFit = !zoomed();
        vw = Math.max(1, w);
        vh = Math.max(1, h);
        if (first || wasFit || oldFit <= 0) reset();
        else clamp();
    }

    void setImage(float w, float h) {
        iw = Math.max(1, w);
        ih = Math.max(1, h);
        reset();
    }

    // Scale at which the whole image fits in the view.
    float fit() { return Math.min(vw / iw, vh / ih); }

    // Four times actual pixels, or twice the fit scale if that is larger.
    float maxScale() { return Math.max(MAX_PIXEL_ZOOM, fit() * 2f); }

    /**
     * The 3% margin keeps float drift just above fit from counting as zoomed.
     */
    boolean zoomed() { return scale > fit() * 1.03f; }

    void reset() {
        scale = fit();
        tx = (vw - iw * scale) / 2;
        ty = (vh - ih * scale) / 2;
    }

    void clamp() {
        scale = Math.max(fit(), Math.min(maxScale(), scale));
        float w = iw * scale, h = ih * scale;
        // An axis smaller than the view is centered. Otherwise tx stays in [vw - w, 0], e.g.
        // [-500, 0] for vw 1000 and w 1500.
        tx = w <= vw ? (vw - w) / 2 : Math.max(vw - w, Math.min(0, tx));
        ty = h <= vh ? (vh - h) / 2 : Math.max(vh - h, Math.min(0, ty));
    }

    // Zooms keeping the image point under (fx, fy) stationary.
    void zoomBy(float f, float fx, float fy) { zoomTo(scale * f, fx, fy); }

    void zoomTo(float s, float fx, float fy) {
        float ns = Math.max(fit(), Math.min(maxScale(), s));
        // The image point under the focus must use the old scale, before scale is overwritten.
        float ix = (fx - tx) / scale, iy = (fy - ty) / scale;
        scale = ns;
        tx = fx - ix * ns;
        ty = fy - iy * ns;
        // Near the image edges, the clamp can shift the focus point.
        clamp();
    }

    void pan(float dx, float dy) { tx += dx; ty += dy; clamp(); }

    // Double-tap target: back to fit, or 2.5x fit (at least actual pixels),
    // capped at maxScale().
    float doubleTapTarget() {
        return zoomed() ? fit() : Math.min(maxScale(), Math.max(1f, fit() * 2.5f));
    }

    // {left, top, right, bottom} of the image-space region currently in view.
    float[] visible() {
        // Clamped because a centered image gives positive tx.
        float l = Math.max(0, -tx / scale), t = Math.max(0, -ty / scale);
        float r = Math.min(iw, (vw - tx) / scale), b = Math.min(ih, (vh - ty) / scale);
        return new float[] {l, t, r, b};
    }

    void centerOn(float ix, float iy) {
        tx = vw / 2 - ix * scale;
        ty = vh / 2 - iy * scale;
        clamp();
    }

    // Decoder sample size: largest power of two n with n * scale <= 1, at least 1.
    int sampleSize() {
        int n = 1;
        while (n * 2 * scale <= 1f) n *= 2;
        return n;
    }

    // Zoom label: "1:1" at actual pixels, otherwise the zoom relative to fit.
    String label() {
        float z = scale / fit();
        // The 1:1 test uses absolute scale. Otherwise, fit 0.25 and scale 0.5 show "×2.0";
        // Locale.US keeps the decimal point.
        if (Math.abs(scale - 1) < 0.02f) return "1:1";
        return String.format(Locale.US, "\u00d7%.1f", z);
    }
}
