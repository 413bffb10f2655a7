package androidx.camera.core;

/** Stands in for CameraX and the camera (no camera device here): makes focus points. */
public final class MeteringPointFactory {
    /** Any point is accepted; the pictures need no focusing. */
    public MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint();
    }
}
