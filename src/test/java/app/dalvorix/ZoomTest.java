package app.dalvorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A 4000 x 3000 picture in a 1000 x 800 view: it fits at scale 0.25, 25 px from the top. */
public class ZoomTest {
    static Zoom z(float iw, float ih) {
        Zoom z = new Zoom();
        z.setView(1000, 800);
        z.setImage(iw, ih);
        return z;
    }

    @Test
    public void zoomKeepsTheFocusStillAndStaysWithinItsLimitsAndTheImage() {
        Zoom z = z(4000, 3000);
        z.zoomTo(1, 500, 400);
        // The image point under the focus (2000, 1500) stays under it.
        assertArrayEquals(new float[] {1500, 1100, 2500, 1900}, z.visible(), 1e-3f);
        z.pan(-5000, 5000);
        assertArrayEquals(new float[] {3000, 0, 4000, 800}, z.visible(), 1e-3f);
        z.zoomBy(100, 0, 0);
        assertEquals(Zoom.MAX_PIXEL_ZOOM, z.scale, 0);
        z.zoomBy(.001f, 0, 0);
        assertEquals(.25f, z.scale, 0);
        assertEquals(25, z.ty, 1e-3);
        // A zoomed picture keeps its scale when the view changes (unless it would no longer
        // fill it); a fitted one fits again.
        z.zoomTo(1, 0, 0);
        z.setView(500, 400);
        assertEquals(1, z.scale, 0);
        z.setView(8000, 6400);
        assertEquals(2, z.scale, 0);
        z.setView(2000, 1600);
        assertEquals(.5f, z.scale, 0);
    }

    @Test
    public void labelSampleSizeAndDoubleTapFollowTheScale() {
        Zoom z = z(4000, 3000);
        assertEquals("\u00d71.0", z.label());
        assertEquals(4, z.sampleSize());
        assertEquals(1, z.doubleTapTarget(), 0);
        z.zoomTo(.5f, 0, 0);
        assertEquals("\u00d72.0", z.label());
        assertEquals(2, z.sampleSize());
        z.zoomTo(1, 0, 0);
        assertEquals("1:1", z.label());
        assertEquals(1, z.sampleSize());
        assertEquals(.25f, z.doubleTapTarget(), 0);
        // A small picture fits at 5x: a double tap goes to twice that, the most allowed.
        z = z(200, 100);
        assertEquals(10, z.doubleTapTarget(), 0);
        assertFalse(z.zoomed());
        z.zoomTo(5.1f, 0, 0);
        assertFalse(z.zoomed());
        z.zoomTo(5.2f, 0, 0);
        assertTrue(z.zoomed());
    }
}
