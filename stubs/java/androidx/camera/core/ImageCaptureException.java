package androidx.camera.core;

/** Stands in for CameraX and the camera (no camera device here): a failed capture. */
public final class ImageCaptureException extends Exception {
    ImageCaptureException(String message) {
        super(message);
    }
}
