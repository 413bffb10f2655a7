package app.dalvorix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WarpFuseTest {
    /** A slanted sheet in a 400 x 300 picture, 4:3. */
    static final double[] S = {80, 60, 320, 70, 310, 240, 90, 230};
    static final int[] PX = sheet(400, 300, S, 1, false);

    @Test
    public void anEdgeSnapMovesASlightlyOffQuadOntoTheSheetButNotAnAntiClockwiseOne() {
        double[] q = {84, 57, 317, 74, 313, 236, 87, 232}; // 5 px off
        Pix p = new Pix(PX, 400, 300, 0);
        double[] r = Warp.refine(p, q, 6);
        assertTrue(Geo.maxCornerDist(r, S) < 1);
        double[] ccw = {84, 57, 87, 232, 313, 236, 317, 74};
        assertSame(ccw, Warp.refine(p, ccw, 6));
    }

    @Test
    public void aShotIsFusedInTheTurnThatMatchesTheFirstAndSkippedWhenItShowsOtherContent() {
        Fuse.Canvas m = Fuse.start(new Pix(PX, 400, 300, 0), S, 240, 180);
        // The same picture turned round: its corner list starts at the sheet's far corner.
        double[] t = new double[8];
        for (int i = 0; i < 8; i++) t[i] = (i % 2 == 0 ? 399 : 299) - S[(i + 4) % 8];
        Fuse.Report r = Fuse.add(m, new Pix(PX, 400, 300, 180), t, 4 / 3.0);
        assertTrue(r.merged && r.turn == 2);
        r = Fuse.add(m, new Pix(PX, 400, 300, 0), S, 4 / 3.0);
        assertTrue(r.merged && r.turn == 0);
        r = Fuse.add(m, new Pix(sheet(400, 300, S, 1, true), 400, 300, 0), S, 4 / 3.0);
        assertFalse(r.merged);
    }

    @Test
    public void aBowedShotIsAlignedByTheOffsetFieldOfBothPasses() {
        int w = 800, h = 600;
        double[] full = {0, 0, w - 1, 0, w - 1, h - 1, 0, h - 1};
        Fuse.Canvas m = Fuse.start(new Pix(noise(w, h, 0), w, h, 0), full, w, h);
        // The shot's rows bow down by up to 6 px in the middle.
        Fuse.Report r = Fuse.add(m, new Pix(noise(w, h, 6), w, h, 0), full, w / (double) h);
        double[] hm = Geo.squareToQuad(r.quad), o = new double[2];
        double err = 0;
        for (int i = 1; i < 10; i++) for (int j = 1; j < 10; j++) {
            double u = i / 10.0, v = j / 10.0;
            r.field.at(u, v, o);
            double[] p = Fuse.applyH(hm, u + o[0], v + o[1]);
            err = Math.max(err, Math.hypot(p[0] - u * (w - 1), p[1] - v * (h - 1) - 6 * Math.sin(Math.PI * u)));
        }
        assertTrue(r.merged && err < 0.3);
    }

    /** Grey value noise on a 5 px lattice, its rows moved down by bow sin(pi x / w) px. */
    static int[] noise(int w, int h, double bow) {
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            double gx = x / 5.0, gy = (y - bow * Math.sin(Math.PI * x / (w - 1))) / 5.0;
            int ix = (int) Math.floor(gx), iy = (int) Math.floor(gy);
            double fx = gx - ix, fy = gy - iy;
            double g = (1 - fy) * ((1 - fx) * hash(ix, iy) + fx * hash(ix + 1, iy)) + fy * ((1 - fx) * hash(ix, iy + 1) + fx * hash(ix + 1, iy + 1));
            px[y * w + x] = rgb((int) g, (int) g, (int) g, 1);
        }
        return px;
    }

    private static int hash(int x, int y) {
        int k = x * 73856093 ^ y * 19349663;
        k ^= k >>> 13; k *= 0x5bd1e995; k ^= k >>> 15;
        return 40 + (k & 0xFFFF) % 176;
    }

    /** A w x h ARGB picture: a brown desk and a white sheet on q (TL, TR, BR, BL) with 12 dark
     *  left-aligned rows of "text" (columns when cols), every colour scaled by gain. */
    static int[] sheet(int w, int h, double[] q, double gain, boolean cols) {
        int[] px = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            // The edge is soft, 4 px wide, as a camera sees it.
            double k = 0;
            for (int d = 0; d < 16; d++) k += Geo.contains(q, i % w + d % 4 - 1.5, i / w + d / 4 - 1.5, 0) ? 1 / 16.0 : 0;
            px[i] = rgb((int) (90 + 155 * k), (int) (70 + 175 * k), (int) (55 + 185 * k), gain);
        }
        double[] hm = Geo.squareToQuad(q);
        for (int r = 0; r < 12; r++)
            for (int t = 0; t <= 300; t++) {
                double a = .12 + r * .065, b = .12 + (.76 - r % 3 * .15) * t / 300;
                double[] p = Fuse.applyH(hm, cols ? a : b, cols ? b : a);
                for (int d = 0; d < 4; d++) {
                    int x = (int) p[0] + d % 2, y = (int) p[1] + d / 2;
                    if (x >= 0 && y >= 0 && x < w && y < h) px[y * w + x] = rgb(40, 40, 50, gain);
                }
            }
        return px;
    }

    private static int rgb(int r, int g, int b, double k) {
        return 0xFF000000 | (int) (r * k) << 16 | (int) (g * k) << 8 | (int) (b * k);
    }
}
