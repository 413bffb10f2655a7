/*
 * Runs the main activity end to end on pictures drawn into a temporary folder: three shots of a
 * dim, tilted sheet, two printed and one blank, are taken as one series with PDF saving on, and
 * the review must give a Bad_light file name with a PDF, the merge counts and the light warnings;
 * after Keep, a single shot with JPEG saving off must give a PDF-only name and no merge line. The
 * camera.pictures property points at the folder, and review taps the shutter while idling the main
 * looper until the name line appears.
 */
package app.dalvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The review texts after a series through the camera stand-in, then after a single PDF-only shot. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("camera.pictures");
    }

    /**
     * Maps the unit-square rectangle u0..u1 by v0..v1 through the homography h and fills the
     * resulting quadrilateral.
     */
    private static void fill(Canvas c, Paint p, double[] h, double u0, double v0, double u1, double v1) {
        Path s = new Path();
        double[][] k = {Fuse.applyH(h, u0, v0), Fuse.applyH(h, u1, v0), Fuse.applyH(h, u1, v1), Fuse.applyH(h, u0, v1)};
        s.moveTo((float) k[0][0], (float) k[0][1]);
        for (int i = 1; i < 4; i++) s.lineTo((float) k[i][0], (float) k[i][1]);
        c.drawPath(s, p);
    }

    /** A dim sheet on a dark desk; printed, with a glaring white patch, or blank. */
    private void picture(String name, boolean printed) throws Exception {
        Bitmap b = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.rgb(25, 20, 15));
        // The tilted A4 pose of the geometry tests, seen with focal length 1200 at the centre of
        // the 1600 x 1200 picture; h maps the unit square onto that sheet.
        double[] h = Geo.squareToQuad(GeoTest.seen(0.45, 0.25, 0.08, 450, 1200, 1600, 1200));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(110, 110, 105));
        fill(c, p, h, 0, 0, 1, 1);
        if (printed) {
            p.setColor(Color.rgb(20, 20, 25));
            p.setStrokeWidth(4);
            for (int r = 0; r < 12; r++) {
                double[] a = Fuse.applyH(h, 0.12, 0.12 + r * 0.065), e = Fuse.applyH(h, 0.88 - r % 3 * 0.15, 0.12 + r * 0.065);
                c.drawLine((float) a[0], (float) a[1], (float) e[0], (float) e[1], p);
            }
            p.setColor(Color.WHITE);
            fill(c, p, h, 0.3, 0.35, 0.7, 0.6);
        }
        try (OutputStream o = new FileOutputStream(new File(tmp.getRoot(), name))) {
            b.compress(Bitmap.CompressFormat.JPEG, 92, o);
        }
    }

    @Test
    public void reviewTellsFormatsMergeAndLight() throws Exception {
        picture("1.jpg", true);
        picture("2.jpg", true);   // the same side again
        picture("3.jpg", false);  // nothing to match: skipped
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Store.setAutoCapture(app, false);
        // Three shots make one series; with auto capture off each shot waits for a shutter tap.
        Store.setShots(app, 3);
        Store.setSavePdf(app, true);
        System.setProperty("camera.pictures", tmp.getRoot().getPath());
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            View root = ac.get().getWindow().getDecorView();
            TextView name = review(root);
            assertTrue(name.getText().toString(), name.getText().toString()
                    .matches("Saved as Map_[-_0-9]+-Bad_light\\.jpg \\+ PDF"));
            // Two pictures merged, the blank one skipped, and the merge noted as the same side.
            assertTrue(AppTest.find(root, app.getString(R.string.merged_info, 2) + "\n"
                    + app.getString(R.string.merge_skipped, 1) + "\n"
                    + app.getString(R.string.merge_same_side)) != null);
            assertTrue(AppTest.shown(root, "px, " + app.getString(R.string.light_bad_info, "dark, uneven, glare")) != null);
            assertTrue(AppTest.find(root, app.getString(R.string.light_will_tag)) != null);

            // Keep must hide this review, or review would return the old name line at once.
            AppTest.find(root, app.getString(R.string.keep)).performClick();
            Store.setShots(app, 1);
            Store.setSaveJpg(app, false);
            name = review(root);
            assertTrue(name.getText().toString(), name.getText().toString()
                    .matches("Saved as Map_[-_0-9]+-Bad_light\\.pdf"));
            assertNull(AppTest.shown(root, "merged"));
        } finally {
            ac.pause().stop().destroy();
        }
    }

    /** Taps the shutter until the review shows; returns its name line. */
    private static TextView review(View root) throws Exception {
        // Up to 600 rounds of 50 ms, about 30 s of sleeping; the toast check fails the test on any
        // toast before the name line is looked for.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowToast.getTextOfLatestToast());
            TextView t = AppTest.shown(root, "Saved as ");
            if (t != null) return t;
            AppTest.first(root, ShutterView.class, x -> true).performClick();
            Thread.sleep(50);
        }
        throw new AssertionError("no review");
    }
}
