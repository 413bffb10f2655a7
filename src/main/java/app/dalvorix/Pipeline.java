package app.dalvorix;

/** The whole capture-to-readiness pipeline as a pure function: given a picture and an optional
 *  continuity hint, find the document, refine it to the contours, and check the light. */
final class Pipeline {
    private Pipeline() {}

    /** Picture size the detection and light check work at. */
    static final int ANALYSIS_W = 320;
    /** Longer picture side of the final warp (px). */
    static final int MAX_LONG = 4096;

    /** Everything needed from one picture: the corners mapped back to full-picture pixels (refined
     *  onto the contours), the perspective output size, and the readiness state. */
    static final class Out {
        /** Corners in full-picture pixels, TL,TR,BR,BL, on the document's contours. */
        double[] quad;
        double aspect;
        int outW, outH;
        Light.Result light;
        double score;               // Detect's matched score (0 when the quad came from the hint)
        boolean refined;            // did the edge snap actually move the quad onto the contours
    }

    /** The continuity hint is compared in full-picture pixels: a found quad whose corners drifted
     *  more than 12 % of the diagonal from the hint is rejected in favor of the hint itself.
     *  Returns null only when nothing is found AND there is no hint. */
    static Out analyze(Pix full, double[] hint) {
        return analyze(full, hint, null);
    }

    /** {@code region} (optional) narrows the search. */
    static Out analyze(Pix full, double[] hint, Region region) {
        Img small = Img.shrink(full, ANALYSIS_W);
        // Scales small to full. A 4000 px-wide picture shrunk to 320 gives sx = 12.5.
        double sx = (double) full.w() / small.w, sy = (double) full.h() / small.h;
        double[] hintSmall = hint == null ? null : toSmall(hint, sx, sy);
        Detect.Result d = Detect.find(small, hintSmall, region);
        double[] q;
        double score = 0;
        if (d != null) {
            q = Warp.toFull(d.q, sx, sy);
            score = d.score;
            // Rejection threshold: a 4000x3000 picture has a diagonal of 5000, so the mean corner
            // drift must stay within 600 px.
            if (hint != null && Geo.meanCornerDist(q, hint) > Math.hypot(full.w(), full.h()) * 0.12)
                { q = hint.clone(); score = 0; }
        } else if (hint != null) {
            q = hint.clone();
        } else {
            return null;
        }
        Out o = new Out();
        o.score = score;
        // The snap radius is 1.6 % of the longer side, 64 px for 4000.
        double[] rq = Warp.refine(full, q, Math.max(full.w(), full.h()) * 0.016);
        // This compares identity, not values, so it is true whenever refine returns a different
        // array.
        o.refined = rq != q;
        o.quad = Geo.canonical(rq);
        o.aspect = Geo.aspect(o.quad, full.w(), full.h());
        int[] size = Geo.outputSize(o.quad, o.aspect, MAX_LONG);
        o.outW = size[0];
        o.outH = size[1];
        // The frame mean comes from the small picture, not the full one.
        o.light = lightOf(full, o.quad, o.aspect, small.meanLuma());
        return o;
    }

    /** The readiness check on this quad alone. */
    static Light.Result lightOf(Pix full, double[] quad, double aspect, float frameMean) {
        int lw = 192;
        // Fixed width 192 with height from the aspect, at least 24. Height is capped at 288; past
        // that, width shrinks. Aspect 0.5 gives 144x288.
        int lh = Math.max(24, Math.round(lw / (float) aspect));
        if (lh > lw * 3 / 2) { lh = lw * 3 / 2; lw = Math.max(24, Math.round(lh * (float) aspect)); }
        float[][] yc = Warp.smallYC(full, quad, lw, lh);
        return Light.check(yc[0], yc[1], lw, lh, frameMean);
    }

    /** Full-picture TL,TR,BR,BL quad -> the small picture (same scaling Detect output uses), canonical. */
    static double[] toSmall(double[] q, double sx, double sy) {
        double[] r = new double[8];
        for (int i = 0; i < 4; i++) {
            // Maps pixel centers: with sx = 12.5, full x 1249.5 becomes 1250 / 12.5 - 0.5 = 99.5.
            r[i * 2] = (q[i * 2] + 0.5) / sx - 0.5;
            r[i * 2 + 1] = (q[i * 2 + 1] + 0.5) / sy - 0.5;
        }
        return Geo.canonical(r);
    }
}
