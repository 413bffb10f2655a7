package androidx.camera.core;

/** Stands in for CameraX and the camera (no camera device here): focus control. */
public final class CameraControl {
    CameraControl() {}

    /** Accepted and done at once: the pictures are always sharp. */
    public void startFocusAndMetering(FocusMeteringAction action) {}
}
