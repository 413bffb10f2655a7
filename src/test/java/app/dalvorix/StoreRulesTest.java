/*
 * Checks how Store reads preferences back: out-of-range stored numbers, the JPG/PDF pair that
 * never turns both off, and the rail switch that depends on a parsable code. raw() writes straight
 * into the "dalvorix" preferences, bypassing Store's setters.
 */
package app.dalvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {
    private final Context c = RuntimeEnvironment.getApplication();

    /** Writes the preferences file directly, as an older or damaged store would hold it. */
    private void raw(String key, int v) {
        // commit() writes synchronously, so the next Store read sees the value.
        c.getSharedPreferences("dalvorix", Context.MODE_PRIVATE).edit().putInt(key, v).commit();
    }

    @Test
    public void storedShotsAndHoldReadAsAllowedChoices() {
        // Stored values outside the choices read back as allowed ones: 7 reads as 4 and 0 reads as
        // 1.
        raw("shots", 7);
        assertEquals(4, Store.shots(c));
        raw("shots", 0);
        assertEquals(1, Store.shots(c));
        Store.setShots(c, 3);
        assertEquals(3, Store.shots(c));
        // 1200 is not kept: it reads back as 1500, while 2000 is kept.
        Store.setHoldMs(c, 1200);
        assertEquals(1500, Store.holdMs(c));
        Store.setHoldMs(c, 2000);
        assertEquals(2000, Store.holdMs(c));
    }

    @Test
    public void neverNeitherFormat() {
        // Defaults are JPG on and PDF off.
        assertTrue(Store.saveJpg(c) && !Store.savePdf(c));
        // Turning JPG off switches PDF on. Then turning PDF off switches JPG back on.
        Store.setSaveJpg(c, false);
        assertTrue(!Store.saveJpg(c) && Store.savePdf(c));
        Store.setSavePdf(c, false);
        assertTrue(Store.saveJpg(c) && !Store.savePdf(c));
        Store.setSavePdf(c, true);
        assertTrue(Store.saveJpg(c) && Store.savePdf(c));
        // Both stored off (an old store): JPG still reads on.
        c.getSharedPreferences("dalvorix", Context.MODE_PRIVATE).edit()
                .putBoolean("save_jpg", false).putBoolean("save_pdf", false).commit();
        assertTrue(Store.saveJpg(c));
    }

    @Test
    public void railIsOnlyOnWithACodeThatParses() {
        Store.setRailOn(c, true);
        assertFalse(Store.railOn(c));
        assertFalse(Store.railBox(c));
        Store.setRailCode(c, "http://127.0.0.1:9/box");   // no secret
        assertFalse(Store.railOn(c));
        // Surrounding spaces and the newline are trimmed, and the code with a "#" part then
        // switches the rail on.
        Store.setRailCode(c, "  http://127.0.0.1:9/box#s3cret \n");
        assertEquals("http://127.0.0.1:9/box#s3cret", Store.railCodeText(c));
        assertTrue(Store.railOn(c));
        assertTrue(Store.railBox(c));                      // the box follows the rail
        // A null code turns the rail off again, even though it was set on.
        Store.setRailCode(c, null);
        assertFalse(Store.railOn(c));
    }
}
