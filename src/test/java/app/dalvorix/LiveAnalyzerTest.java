package app.dalvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Frames (320 x 240, 100 ms apart) of a drawn sheet through LiveAnalyzer.process. */
public class LiveAnalyzerTest {
    static final double[] Q = {60, 40, 250, 50, 240, 200, 70, 195};
    static final Img B = frame(0, 1), D = frame(0, .3), E = frame(-999, 1);

    /** The sheet moved right by dx (out of the picture at -999), its colours scaled by gain. */
    static Img frame(double dx, double gain) {
        double[] q = Q.clone();
        for (int i = 0; i < 8; i += 2) q[i] += dx;
        return Img.shrink(new Pix(WarpFuseTest.sheet(320, 240, q, gain, false), 320, 240, 0), 320);
    }

    @Test
    public void theLightWarningChangesOnlyAfterThreeAgreeingChecksAndGoesWithTheSheet() {
        LiveAnalyzer a = new LiveAnalyzer(null);
        a.setAuto(false);
        // Every other frame with an outline is checked: frames 0, 2, 4, then (after the sheet
        // was gone at 5) 7, 9, ...; the bright check at 9 breaks the run of dark ones.
        Img[] seq = {D, D, D, D, D, E, D, D, D, B, D, D, D, D, D, D, B, B, B, B, B, B};
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < seq.length; i++)
            s.append(a.process(seq[i], i * 100 + (i >= 5 ? 800 : 0)).lightFlags);
        assertEquals("0000100000000001111110", s.toString());
    }

    @Test
    public void afterAShotTheHoldWaitsUntilTheSheetMovesAwayOrLeaves() {
        LiveAnalyzer a = new LiveAnalyzer(null);
        a.setHoldOff(true, Q);
        for (int i = 0; i < 20; i++) {
            LiveAnalyzer.Live l = a.process(B, i * 100);
            assertTrue(l.holdOff && l.progress == 0 && !l.trigger);
        }
        assertTrue(a.process(frame(20, 1), 2000).holdOff);
        assertFalse(a.process(frame(60, 1), 2100).holdOff);
        assertTrue(a.process(frame(60, 1), 2200).progress > 0);
        // Without a reference only leaving counts; a brief miss keeps the outline.
        a.setHoldOff(true, null);
        assertTrue(a.process(E, 2300).holdOff);
        assertFalse(a.process(E, 2901).holdOff);
    }

    @Test
    public void theAutoShotFiresOnceAHoldAndNotWhenAutoIsOff() {
        LiveAnalyzer a = new LiveAnalyzer(null);
        a.setHoldMs(500);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            if (i == 8 || i == 16) a.setActive(true); // re-armed after the shot: a new hold
            if (i == 16) a.setAuto(false);
            s.append(a.process(B, i * 100).trigger ? 1 : 0);
        }
        assertEquals("000001000000010000000000", s.toString());
    }
}
