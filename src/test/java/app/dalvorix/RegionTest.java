package app.dalvorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegionTest {
    static Region square(double a, double b) {
        return Region.fromStroke(new double[] {a, a, b, a, b, b, a, b}, 4);
    }

    @Test
    public void aStrokeBecomesItsHullAndTooSmallOrFlatOnesAreRefused() {
        // A loop with a point on the top edge, two inside and one beyond the picture's left edge.
        double[] loop = {.2, .2, .5, .2, .8, .2, .6, .5, .8, .8, .5, .5, .2, .8, -.3, .5};
        Region r = Region.fromStroke(loop, 8);
        assertEquals(5, r.corners());
        assertTrue(r.contains(.05, .5));
        assertFalse(r.contains(-.1, .5));
        assertFalse(r.contains(.85, .5));
        assertTrue(r.inside(10, 10)[5 * 10]);
        assertNull(Region.fromStroke(new double[] {.1, .1, .5, .5, .9, .9, .3, .3}, 4));
        assertNull(square(.4, .57)); // 0.17 squared: under 3 % of the picture
        assertTrue(square(.4, .58) != null);
    }

    @Test
    public void theSearchAreaReachesAMarginBeyondTheLoop() {
        // 100 x 100 px: the margin is 7 % of the 141 px diagonal, 9.9 px.
        boolean[] near = square(.3, .7).near(100, 100);
        assertTrue(near[50 * 100 + 21]);
        assertFalse(near[50 * 100 + 19]);
        assertFalse(near[21 * 100 + 21]); // 12.7 px off the corner
    }

    @Test
    public void quadsAreMeasuredAgainstTheLoopAndRankedByIt() {
        Region r = square(.25, .75);
        // In a 640 x 480 frame the loop spans 160..480 x 120..360.
        assertArrayEquals(new double[] {1, 1}, r.measure(new double[] {160, 120, 480, 120, 480, 360, 160, 360}, 640, 480), .02);
        assertArrayEquals(new double[] {1 / 3.0, .5}, r.measure(new double[] {320, 120, 640, 120, 640, 360, 320, 360}, 640, 480), .02);
        assertArrayEquals(new double[] {.25, 1}, r.measure(new double[] {240, 180, 400, 180, 400, 300, 240, 300}, 640, 480), .02);
        assertEquals(0, r.overlap(new double[] {0, 0, 100, 0, 100, 100, 0, 100}, 640, 480), 0);
        assertEquals(.7125, Region.rankFactor(.25, .8), 1e-9);
        assertEquals(1, Region.rankFactor(.9, 1), 1e-9);
        assertEquals(.375, Region.rankFactor(0, 0), 1e-9);
    }
}
