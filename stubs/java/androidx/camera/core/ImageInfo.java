package androidx.camera.core;

/** Stands in for CameraX and the camera (no camera device here): a frame's rotation and time. */
public final class ImageInfo {
    private final long timestamp;

    ImageInfo(long timestamp) {
        this.timestamp = timestamp;
    }

    /** The pictures are upright as they are. */
    public int getRotationDegrees() {
        return 0;
    }

    /** Nanoseconds, monotonic. */
    public long getTimestamp() {
        return timestamp;
    }
}
