/*
 * Shows a red 800 x 600 preview standing for a blue 3200 x 2400 JPEG in an 800 x 600 ZoomView,
 * with native graphics so pixels can be read. A double tap at the centre must zoom in, and after
 * background work the centre must come from the JPEG. reset() must fit the view again and show the
 * preview.
 */
package app.dalvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomViewTest {

    // The preview is red and the JPEG blue, so the centre pixel tells which one is drawn there.
    @Test public void doubleTapZoomsInWithDetailFromTheJpegAndResetFits() throws Exception {
        // Four times the preview's size each way, so 1:1 needs detail the preview lacks.
        Bitmap full = Bitmap.createBitmap(3200, 2400, Bitmap.Config.ARGB_8888);
        full.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        full.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        Bitmap preview = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        preview.eraseColor(Color.RED);

        ZoomView v = new ZoomView(RuntimeEnvironment.getApplication());
        v.setImage(preview, jpg.toByteArray());
        // Laid out at the preview's exact size, so the fitted picture fills the view.
        v.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 800, 600);
        assertFalse(v.isZoomed());
        assertEquals(Color.RED, centre(v));

        long t = 1000;
        // Two down/up pairs at the centre, each 50 ms long, 150 ms apart, form a double tap.
        for (int[] a : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_UP, 50},
                {MotionEvent.ACTION_DOWN, 150}, {MotionEvent.ACTION_UP, 200}}) {
            // The arguments are down time, event time, action, x, y and meta state 0.
            MotionEvent e = MotionEvent.obtain(t, t + a[1], a[0], 400, 300, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        assertTrue(v.isZoomed());
        // 1:1 on a 800x600 preview of a 3200x2400 JPEG: the detail tile must replace the preview.
        for (int i = 0; i < 50 && Color.blue(centre(v)) < 200; i++) {
            // Waits for an empty task on Lib.BG, giving background decoding queued there a chance
            // to finish. Idling the main looper then applies what it posts.
            Lib.BG.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Thresholds rather than exact colours, because JPEG compression shifts the blue slightly.
        assertTrue(Color.blue(centre(v)) > 200 && Color.red(centre(v)) < 50);

        v.reset();
        assertFalse(v.isZoomed());
        assertEquals(Color.RED, centre(v));
    }

    /**
     * Draws the view into a fresh bitmap of its size and reads the centre pixel at (400, 300).
     */
    private static int centre(View v) {
        Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(400, 300);
    }
}
