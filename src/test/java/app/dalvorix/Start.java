/*
 * Runs MainActivity the way a user would. The stub Camera shows the sample pictures, and a local
 * BoxServer serves the box folder. The permission request is granted and the app runs for six
 * seconds of real time. Then the window is drawn to target/screenshot.png and every MediaStore
 * file is copied to target/saved. It writes output rather than asserting anything.
 */
package app.dalvorix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import box.BoxServer;

/** The start (README): MainActivity as a user runs it, on the sample pictures. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The stub Camera reads this property and views the folder's JPEG files in name order.
        System.setProperty("camera.pictures", new File("stubs/pictures").getAbsolutePath());
        // Started before the activity on a fixed port, serving files from target/box. It is
        // stopped at the end.
        BoxServer box = BoxServer.start(8765, new File("target/box"));
        Application app = RuntimeEnvironment.getApplication();
        // Without this the activity would see no camera feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // The user taps Allow in the system's camera dialog.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        shadowOf(app).grantPermissions(req.requestedPermissions);
        // A zero-filled array means every permission is PERMISSION_GRANTED, which is 0.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
                new int[req.requestedPermissions.length]);
        // Real time passes so the stub camera's background thread can deliver frames every 100 ms.
        // Idling the main looper runs what it posts.
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View v = a.getWindow().getDecorView();
        // The decor view already has its laid-out size after setupActivity.
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        // DATA holds each stored file's path on Robolectric's storage.
        try (Cursor c = app.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // Robolectric's storage is removed on exit: the saved files are copied out.
            File saved = new File("target/saved").getAbsoluteFile();
            saved.mkdirs();
            while (c != null && c.moveToNext()) {
                File f = new File(c.getString(0));
                // Replaces copies from earlier runs with the same name.
                Files.copy(f.toPath(), new File(saved, f.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                System.out.println("Saved: " + new File(saved, f.getName()));
            }
        }
        box.stop();
    }
}
