/*
 * Runs the main activity under Robolectric with camera permission and a camera feature granted,
 * auto capture off and the camera.pictures property set to stubs/pictures, then taps the shutter
 * once and waits for a review line built from saved_as with a Map_ prefix, failing if any toast
 * appears first.
 */
package app.dalvorix;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The camera (stand-in looking at stubs/pictures) through the app: a shutter tap to review. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @After
    public void tearDown() {
        // System properties live for the whole JVM, so the picture folder is removed after the
        // test.
        System.clearProperty("camera.pictures");
    }

    @Test
    public void shutterTapShowsFlattenedSheet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Store.setAutoCapture(app, false); // only the tap captures
        System.setProperty("camera.pictures", "stubs/pictures");
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            View root = ac.get().getWindow().getDecorView();
            shadowOf(Looper.getMainLooper()).idle(); // the camera gets bound
            AppTest.first(root, ShutterView.class, x -> true).performClick();
            String saved = app.getString(R.string.saved_as, "Map_");
            TextView name = null;
            // Up to 400 rounds of 50 ms, about 20 s; each round idles the main looper so posted
            // work runs, and fails at once on any toast.
            for (int i = 0; i < 400 && name == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                assertNull(ShadowToast.getTextOfLatestToast());
                name = AppTest.shown(root, saved);
            }
            assertTrue("no review", name != null);
        } finally {
            // Still runs when an assertion fails, taking the activity through pause, stop and
            // destroy.
            ac.pause().stop().destroy();
        }
    }
}
