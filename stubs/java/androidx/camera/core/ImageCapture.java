package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

/**
 * Stands in for CameraX and the camera (no camera device here): takes the picture the camera
 * sees, as its JPEG file, whatever size is asked for.
 */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;

    public abstract static class OnImageCapturedCallback {
        public abstract void onCaptureSuccess(ImageProxy image);

        public abstract void onError(ImageCaptureException e);
    }

    volatile Camera camera;

    private ImageCapture() {}

    public void takePicture(Executor e, OnImageCapturedCallback cb) {
        Camera c = camera;
        if (c == null) Camera.failed(e, cb, "not bound to a camera");
        else c.capture(e, cb);
    }

    public static final class Builder {
        private final ImageCapture c = new ImageCapture();

        public Builder setCaptureMode(int mode) {
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector s) {
            c.selector = s;
            return this;
        }

        public ImageCapture build() {
            return c;
        }
    }
}
