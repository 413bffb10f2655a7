/*
 * Draws synthetic 1600 x 1200 desk photos in memory and runs Saver.process on them. A photo
 * holding a slanted sheet must be saved with A4 portrait proportions. A photo with no sheet must
 * throw Saver.NoPaper. photo() draws the sheet and its text rows in the sheet's own unit-square
 * coordinates, mapped through Geo.squareToQuad and Fuse.applyH. This way the rows tilt and shrink
 * with the sheet's perspective.
 */
package app.dalvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShotTest {
    /** A 1600 x 1200 JPEG of a dark desk, with an A4 sheet lying slanted on it when q is given. */
    static byte[] photo(double[] q) {
        Bitmap b = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // A dark brown desk, far darker than the near-white sheet.
        c.drawColor(Color.rgb(90, 70, 55));
        if (q != null) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.rgb(245, 245, 240));
            Path sheet = new Path();
            // q holds the four corners as x, y pairs in drawing order. The path visits all four
            // and closes back to the first.
            sheet.moveTo((float) q[0], (float) q[1]);
            for (int i = 1; i < 4; i++) sheet.lineTo((float) q[i * 2], (float) q[i * 2 + 1]);
            sheet.close();
            c.drawPath(sheet, p);
            // Lines of "text" on the sheet.
            p.setColor(Color.rgb(40, 40, 50));
            p.setStrokeWidth(4);
            // Maps unit-square points (u, v) on the sheet to picture pixels, so the rows follow
            // the sheet's slant.
            double[] h = Geo.squareToQuad(q);
            for (int r = 0; r < 12; r++) {
                // Row r sits at v = 0.12 + 0.065r and starts at u = 0.12. Its end cycles through
                // 0.88, 0.73 and 0.58 with r % 3, giving ragged line ends like real text.
                double[] a = Fuse.applyH(h, 0.12, 0.12 + r * 0.065), e = Fuse.applyH(h, 0.88 - r % 3 * 0.15, 0.12 + r * 0.065);
                c.drawLine((float) a[0], (float) a[1], (float) e[0], (float) e[1], p);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 92, out);
        return out.toByteArray();
    }

    @Test
    public void aSlantedSheetIsSavedFlatInItsOwnProportions() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Saver.Saved s = Saver.process(ctx, photo(GeoTest.seen(0.45, 0.25, 0.08, 450, 1200, 1600, 1200)), 0, null, 0, 0);
        assertNotNull(s.uri);
        // The name is passed as the assertion message so a mismatch shows it. The optional
        // "-Bad_light" allows either lighting verdict.
        assertTrue(s.name, s.name.matches("Map_[-_0-9]+(-Bad_light)?\\.jpg"));
        // The saved width over height must be A4 portrait, 210 / 297 ≈ 0.707, within 0.015.
        assertEquals(210 / 297.0, (double) s.w / s.h, 0.015);
    }

    @Test
    public void aPhotoWithoutASheetSaysNoPaper() throws Exception {
        try {
            // A plain desk with no sheet drawn.
            Saver.process(RuntimeEnvironment.getApplication(), photo(null), 0, null, 0, 0);
            fail();
        } catch (Saver.NoPaper expected) {
        }
    }
}
