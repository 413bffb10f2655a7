/*
 * Maps a quadrilateral region of a source image onto an axis-aligned output grid through the
 * homography h from Geo.squareToQuad, sampling the source bilinearly. Each output pixel is
 * normalized to (u, v) in [0, 1] and projected to source coordinates by dividing by h[6]u + h[7]v
 * + 1. all builds an opaque ARGB image row by row, and the two smallYC overloads build luma and
 * chroma-magnitude planes, one from a Pix sampler and one from Img planes. refine moves each quad
 * edge onto the strongest nearby color step, and toFull rescales corner coordinates by a size
 * ratio.
 */
package app.dalvorix;

import java.util.Arrays;

// Perspective warping of a quadrilateral region onto a rectangle.
final class Warp {
    private Warp() {}

    // Scales quad corners by (ratioX, ratioY), keeping pixel centers aligned.
    static double[] toFull(double[] q, double ratioX, double ratioY) {
        double[] r = new double[8];
        for (int i = 0; i < 4; i++) {
            // Working in pixel centers keeps edges aligned: with ratio 4, corner 0 maps to 0.5 * 4
            // - 0.5 = 1.5, not 0.
            r[i * 2] = (q[i * 2] + 0.5) * ratioX - 0.5;
            r[i * 2 + 1] = (q[i * 2 + 1] + 0.5) * ratioY - 0.5;
        }
        return r;
    }

    // Fills one output row with quad-sampled, bilinearly interpolated pixels.
    static void row(Pix src, double[] h, int outW, int outH, int y,
                    int[] row, float[] tmp) {
        // With outH of 1, v is fixed at 0 to avoid dividing by zero; for outH = 5 and y = 2, v =
        // 0.5.
        double v = outH > 1 ? (double) y / (outH - 1) : 0;
        for (int x = 0; x < outW; x++) {
            double u = outW > 1 ? (double) x / (outW - 1) : 0;
            double den = h[6] * u + h[7] * v + 1;
            double sx = (h[0] * u + h[1] * v + h[2]) / den;
            double sy = (h[3] * u + h[4] * v + h[5]) / den;
            src.bilinear(sx, sy, tmp);
            // tmp[0] goes to bits 16–23, tmp[1] to 8–15 and tmp[2] to 0–7, with alpha forced to
            // opaque.
            row[x] = 0xFF000000 | clamp(tmp[0]) << 16 | clamp(tmp[1]) << 8 | clamp(tmp[2]);
        }
    }

    private static int clamp(float f) {
        // Rounds half up after clamping to [0, 255]: 127.5 becomes 128 and -3 becomes 0.
        return f < 0 ? 0 : f > 255 ? 255 : (int) (f + 0.5f);
    }

    // Warps every output pixel into an ARGB array.
    static int[] all(Pix src, double[] quad, int outW, int outH) {
        double[] h = Geo.squareToQuad(quad);
        // Row-major layout: row y starts at index y * outW.
        int[] out = new int[outW * outH];
        int[] row = new int[outW];
        float[] tmp = new float[3];
        for (int y = 0; y < outH; y++) {
            // row and tmp are reused across rows; row is fully overwritten on each call before
            // being copied out.
            row(src, h, outW, outH, y, row, tmp);
            System.arraycopy(row, 0, out, y * outW, outW);
        }
        return out;
    }

    // Small warped luma and chroma-magnitude planes computed from RGB samples.
    static float[][] smallYC(Pix src, double[] quad, int outW, int outH) {
        double[] h = Geo.squareToQuad(quad);
        float[] y = new float[outW * outH], c = new float[outW * outH];
        float[] tmp = new float[3];
        for (int j = 0; j < outH; j++) {
            // Unlike row, there is no guard here, so outW and outH must be at least 2, or the
            // division is 0/0.
            double v = (double) j / (outH - 1);
            for (int x = 0; x < outW; x++) {
                double u = (double) x / (outW - 1);
                double den = h[6] * u + h[7] * v + 1;
                src.bilinear((h[0] * u + h[1] * v + h[2]) / den, (h[3] * u + h[4] * v + h[5]) / den, tmp);
                // Rec. 601 luma weights; cu and cv below use the BT.601 Cb and Cr scale factors
                // without an offset, and their Euclidean length is the chroma magnitude.
                float yl = tmp[0] * 0.299f + tmp[1] * 0.587f + tmp[2] * 0.114f;
                y[j * outW + x] = yl;
                float cu = (tmp[2] - yl) * 0.564f;
                float cv = (tmp[0] - yl) * 0.713f;
                c[j * outW + x] = (float) Math.sqrt(cu * cu + cv * cv);
            }
        }
        return new float[][] {y, c};
    }

    // Small warped Y and chroma-magnitude planes read directly from the Img planes.
    static float[][] smallYC(Img im, double[] quad, int outW, int outH) {
        double[] h = Geo.squareToQuad(quad);
        float[] y = new float[outW * outH], c = new float[outW * outH];
        for (int j = 0; j < outH; j++) {
            double v = (double) j / (outH - 1);
            for (int x = 0; x < outW; x++) {
                double u = (double) x / (outW - 1);
                double den = h[6] * u + h[7] * v + 1;
                double sx = (h[0] * u + h[1] * v + h[2]) / den;
                double sy = (h[3] * u + h[4] * v + h[5]) / den;
                // Weights come from the unclamped floor, but the indices are clamped, so samples
                // outside the image repeat border pixels: sx = -0.3 gives x0 = -1, fx = 0.7 and xa
                // = xb = 0.
                int x0 = (int) Math.floor(sx), y0 = (int) Math.floor(sy);
                float fx = (float) (sx - x0), fy = (float) (sy - y0);
                int xa = Math.max(0, Math.min(im.w - 1, x0));
                int xb = Math.max(0, Math.min(im.w - 1, x0 + 1));
                int ya = Math.max(0, Math.min(im.h - 1, y0));
                int yb = Math.max(0, Math.min(im.h - 1, y0 + 1));
                y[j * outW + x] = bil(im.y, im.w, xa, xb, ya, yb, fx, fy);
                float cu = bil(im.u, im.w, xa, xb, ya, yb, fx, fy);
                float cv = bil(im.v, im.w, xa, xb, ya, yb, fx, fy);
                c[j * outW + x] = (float) Math.sqrt(cu * cu + cv * cv);
            }
        }
        return new float[][] {y, c};
    }

    private static float bil(float[] plane, int w, int xa, int xb, int ya, int yb,
                             float fx, float fy) {
        // Blends along x within rows ya and yb, then blends the two results along y.
        return (1 - fy) * ((1 - fx) * plane[ya * w + xa] + fx * plane[ya * w + xb])
                + fy * ((1 - fx) * plane[yb * w + xa] + fx * plane[yb * w + xb]);
    }

    // Refines each edge by locating the strongest color step along its normal at
    // sample points, fitting a line with iterative median-based outlier rejection,
    // and intersecting adjacent lines. Returns the original quad if the refined
    // corners move too far or are not convex clockwise.
    static double[] refine(Pix s, double[] q, double range) {
        // The centroid is used only to orient each edge normal outward.
        double cx = 0, cy = 0;
        for (int i = 0; i < 4; i++) {
            cx += q[i * 2] / 4;
            cy += q[i * 2 + 1] / 4;
        }
        double[][] ln = new double[4][];
        for (int i = 0; i < 4; i++) {
            // j is the next corner with wraparound, so edge 3 runs from corner 3 back to corner 0.
            int j = (i + 1) & 3;
            double ax = q[i * 2], ay = q[i * 2 + 1];
            double bx = q[j * 2], by = q[j * 2 + 1];
            double L = Geo.dist(ax, ay, bx, by);
            double dx = (bx - ax) / L, dy = (by - ay) / L;
            double nx = -dy, ny = dx;
            // After this flip, positive offsets k point away from the centroid.
            if ((ax - cx) * nx + (ay - cy) * ny < 0) { nx = -nx; ny = -ny; }
            double[] ts = new double[60], ks = new double[60];
            int m = 0;
            float[] c1 = new float[3], c2 = new float[3];
            for (int t = 0; t < 60; t++) {
                // 60 samples spread from 8% to 92% of the edge, skipping the corners.
                double tt = (0.08 + 0.84 * t / 59) * L;
                double px = ax + dx * tt, py = ay + dy * tt, delta = 2;
                // Offsets run from -range to +range in 0.5 steps: range 3 gives 13 entries.
                double[] resp = new double[(int) (range * 4) + 1];
                for (int ki = 0; ki < resp.length; ki++) {
                    double k = -range + ki * .5;
                    // The response is the RGB distance between points 2 px on either side of the
                    // offset, damped by up to 80% at the ends of the window to favor the original
                    // edge.
                    s.bilinear(px + (k + delta) * nx, py + (k + delta) * ny, c1);
                    s.bilinear(px + (k - delta) * nx, py + (k - delta) * ny, c2);
                    resp[ki] = Math.sqrt((c1[0] - c2[0]) * (c1[0] - c2[0])
                            + (c1[1] - c2[1]) * (c1[1] - c2[1])
                            + (c1[2] - c2[2]) * (c1[2] - c2[2]))
                            * (1 - .8 * Math.abs(k) / range);
                }
                int bi = 0;
                for (int ki = 1; ki < resp.length; ki++)
                    if (resp[ki] > resp[bi]) bi = ki;
                double bestR = resp[bi], bestK = -range + bi * .5;
                if (bi > 0 && bi < resp.length - 1) {
                    double A = resp[bi - 1], B = resp[bi], C = resp[bi + 1];
                    double den = A - 2 * B + C;
                    // Parabolic peak refinement, scaled by the 0.5 step; A=10, B=20, C=14 gives
                    // den = -16 and shifts bestK by 0.0625 toward C.
                    if (den < -1e-9) bestK += .25 * (A - C) / den;
                }
                // A sample is kept only if its response is at least 8 and its peak is not in the
                // outer two bins, where it could be clipped by the window.
                if (bestR >= 8 && bi > 1 && bi < resp.length - 2) {
                    ts[m] = tt;
                    ks[m++] = bestK;
                }
            }
            // With fewer than 22 usable samples, the edge keeps its original line, stored as
            // {point, unit direction}.
            if (m < 22) ln[i] = new double[] {ax, ay, dx, dy};
            else {
                boolean[] use = new boolean[m];
                Arrays.fill(use, true);
                double a = 0, b = 0;
                // Least-squares fit of k = a + b·t, refit up to 5 times on the current inliers; it
                // stops early if fewer than 8 remain.
                for (int round = 0; round < 5; round++) {
                    double sw = 0, st = 0, sk = 0, stt = 0, stk = 0;
                    for (int t = 0; t < m; t++) {
                        if (!use[t]) continue;
                        sw++;
                        st += ts[t];
                        sk += ks[t];
                        stt += ts[t] * ts[t];
                        stk += ts[t] * ks[t];
                    }
                    if (sw < 8) break;
                    double den = sw * stt - st * st;
                    // A zero determinant means all t are equal, so the slope is taken as 0.
                    b = den != 0 ? (sw * stk - st * sk) / den : 0;
                    a = (sk - b * st) / sw;
                    double[] res = new double[m];
                    for (int t = 0; t < m; t++)
                        res[t] = Math.abs(ks[t] - (a + ts[t] * b));
                    double[] sorted = res.clone();
                    Arrays.sort(sorted);
                    // The median is taken over all m residuals, including currently rejected
                    // samples. The limit is 2.5 robust sigmas (one sigma being 1.4826 medians) and never
                    // drops below 1.2 px.
                    double lim = Math.max(1.2, sorted[m / 2] * (2.5 * 1.4826));
                    for (int t = 0; t < m; t++)
                        use[t] = res[t] <= lim;
                }
                int inl = 0;
                for (boolean u : use) if (u) inl++;
                // Too few inliers: keep the original edge line.
                if (inl < 27) ln[i] = new double[] {ax, ay, dx, dy};
                else {
                    // The origin is moved a along the normal and the direction is tilted by b, the
                    // change in offset per unit of t, then renormalized.
                    double ddx = dx + nx * b, ddy = dy + ny * b;
                    double dl = Math.hypot(ddx, ddy);
                    ln[i] = new double[] {ax + nx * a, ay + ny * a, ddx / dl, ddy / dl};
                }
            }
        }
        double[] r = new double[8];
        for (int i = 0; i < 4; i++) {
            // Corner i is where the previous edge's line, which ends at corner i, meets edge i's
            // line.
            double[] a = ln[(i + 3) & 3], b = ln[i];
            double det = a[2] * b[3] - a[3] * b[2];
            // Near-parallel lines have no stable intersection, so the unrefined quad is returned.
            if (Math.abs(det) < 1e-6) return q;
            // Solves a.p + t·a.d lying on line b using 2D cross products.
            double t = ((b[0] - a[0]) * b[3] - (b[1] - a[1]) * b[2]) / det;
            r[i * 2] = a[0] + a[2] * t;
            r[i * 2 + 1] = a[1] + a[3] * t;
        }
        // The result is rejected if any corner moved more than 2.5 times the search range or the
        // corners are not convex clockwise.
        return Geo.maxCornerDist(q, r) > 2.5 * range || !Geo.convexClockwise(r) ? q : r;
    }
}
