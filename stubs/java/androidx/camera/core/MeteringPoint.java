package androidx.camera.core;

/** Stands in for CameraX and the camera (no camera device here): a point to focus on. */
public final class MeteringPoint {
    MeteringPoint() {}
}
