package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Stands in for CameraX and the camera (no camera device here): one provider per application,
 * with a back camera that looks at pictures (see {@link Camera}).
 */
public final class ProcessCameraProvider {
    private static Context app;
    private static ProcessCameraProvider one;

    private Camera camera;
    private int at;   // the picture in view, kept across bindings

    private ProcessCameraProvider() {}

    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context c) {
        Context a = c.getApplicationContext();
        if (one == null || app != a) {
            // A new application (a new process): the old one's camera stops.
            if (one != null) one.unbindAll();
            one = new ProcessCameraProvider();
            app = a;
        }
        return Futures.immediateFuture(one);
    }

    public boolean hasCamera(CameraSelector s) {
        return s == CameraSelector.DEFAULT_BACK_CAMERA;
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector s, UseCase... cases) {
        unbindAll();
        camera = new Camera(owner, at, cases);
        return camera;
    }

    public void unbindAll() {
        if (camera != null) at = camera.stop();
        camera = null;
    }
}
