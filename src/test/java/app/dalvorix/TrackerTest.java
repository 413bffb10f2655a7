package app.dalvorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A 1000 x 750 frame: diagonal 1250, so 27.5 px of drift is still and a 87.5 px mean move is a jump. */
public class TrackerTest {
    static double[] at(double dx) {
        return new double[] {100 + dx, 100, 900 + dx, 100, 900 + dx, 650, 100 + dx, 650};
    }

    @Test
    public void jitterWithinTheStillLimitFillsTheHoldInTheHoldTime() {
        Tracker t = new Tracker(1000, 750);
        for (int ms = 0; ms < 1500; ms += 100) t.update(at(ms / 100 % 2 * 25), .9, ms);
        assertEquals(1400 / 1500f, t.progress(1400, 1500), 1e-6);
        t.update(at(0), .9, 1500);
        assertEquals(1, t.progress(1500, 1500), 0);
    }

    @Test
    public void creepingAwayOrJumpingRestartsTheHold() {
        Tracker t = new Tracker(1000, 750);
        // 5 px a frame: small steps, but the sixth is 30 px from where the hold began.
        for (int i = 0; i <= 6; i++) t.update(at(i * 5), .9, i * 100);
        assertEquals(0, t.progress(600, 1000), 0);
        t.update(at(35), .9, 700);
        assertEquals(.1f, t.progress(700, 1000), 1e-6);
        // The outline moves halfway toward each detection: 100, 102.5, 106.25 ...
        assertEquals(130.04, t.outline()[0], .01);
        // A jump shows the new place at once, not halfway.
        t.update(at(200), .9, 800);
        assertArrayEquals(at(200), t.outline(), 0);
        assertEquals(0, t.progress(800, 1000), 0);
    }

    @Test
    public void aBriefMissRestartsTheHoldAndALongerOneDropsTheOutline() {
        Tracker t = new Tracker(1000, 750);
        for (int ms = 0; ms <= 500; ms += 100) t.update(at(0), .9, ms);
        t.update(null, 0, 600);
        assertEquals(0, t.progress(600, 1000), 0);
        t.update(at(0), .9, 700);
        t.update(at(0), .9, 800);
        assertEquals(.1f, t.progress(800, 1000), 1e-6);
        // No detection for over 250 ms: no progress, though the outline stays until HOLD_MS.
        assertEquals(0, t.progress(1051, 1000), 0);
        t.update(null, 0, 800 + Tracker.HOLD_MS);
        assertTrue(t.hasOutline());
        t.update(null, 0, 801 + Tracker.HOLD_MS);
        assertFalse(t.hasOutline());
    }
}
