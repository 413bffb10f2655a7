package app.dalvorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeoTest {
    /** An A4 sheet (210 x 297) turned by rx, ry, rz, at distance z, seen by a camera of focal
     *  length f at the centre of a w x h picture; corners TL, TR, BR, BL. */
    static double[] seen(double rx, double ry, double rz, double z, double f, int w, int h) {
        double[] q = new double[8];
        double[][] c = {{-105, -148.5}, {105, -148.5}, {105, 148.5}, {-105, 148.5}};
        for (int i = 0; i < 4; i++) {
            double x = c[i][0] * Math.cos(rz) - c[i][1] * Math.sin(rz);
            double y = c[i][0] * Math.sin(rz) + c[i][1] * Math.cos(rz);
            double zz = y * Math.sin(rx);
            y *= Math.cos(rx);
            double x2 = x * Math.cos(ry) + zz * Math.sin(ry);
            zz = z - x * Math.sin(ry) + zz * Math.cos(ry);
            q[i * 2] = w / 2.0 + f * x2 / zz;
            q[i * 2 + 1] = h / 2.0 + f * y / zz;
        }
        return q;
    }

    @Test
    public void cornersComeTopLeftClockwiseAndTheSquareMapsOntoThem() {
        double[] q = {10, 12, 200, 5, 190, 300, 20, 280};
        double[] shuffled = {190, 300, 10, 12, 20, 280, 200, 5};
        assertArrayEquals(q, Geo.canonical(shuffled), 0);
        double[] h = Geo.squareToQuad(q);
        double[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < 4; i++)
            assertArrayEquals(new double[] {q[i * 2], q[i * 2 + 1]}, Fuse.applyH(h, uv[i][0], uv[i][1]), 1e-9);
    }

    @Test
    public void onlyAConvexClockwiseQuadPasses() {
        double[] cw = {0, 0, 100, 0, 100, 50, 0, 50};
        assertTrue(Geo.convexClockwise(cw));
        assertFalse(Geo.convexClockwise(new double[] {0, 0, 0, 50, 100, 50, 100, 0}));
        assertFalse(Geo.convexClockwise(new double[] {0, 0, 100, 0, 0, 50, 100, 50})); // crossed
        assertFalse(Geo.convexClockwise(new double[] {0, 0, 100, 0, 30, 20, 0, 50})); // dented
        assertEquals(90, Geo.angle(cw, 2), 1e-9);
        assertTrue(Geo.contains(cw, 101.5, 25, 2));
        assertFalse(Geo.contains(cw, 101.5, 25, 0));
        assertFalse(Geo.contains(cw, 102, 52, 2)); // 2.8 px off the corner
    }

    @Test
    public void aSlantedSheetKeepsItsTrueProportions() {
        // Tilted about both axes: the focal length comes from the vanishing points.
        double[] q = Geo.canonical(seen(0.5, 0.3, 0.1, 500, 1500, 2000, 1500));
        assertEquals(210 / 297.0, Geo.aspect(q, 2000, 1500), 0.002);
        // Tilted about one axis only: one pair of sides stays parallel and the focal length is assumed.
        double[] p = seen(0.6, 0, 0, 450, 1500, 2000, 1500);
        assertEquals(210 / 297.0, Geo.aspect(p, 2000, 1500), 0.01);
        // Lying on its side, at most 1000 px long.
        int[] s = Geo.outputSize(Geo.canonical(seen(0.3, 0.2, 1.5, 250, 1500, 2000, 1500)), 297 / 210.0, 1000);
        assertEquals(1000, s[0]);
        assertEquals(707, s[1]);
    }
}
