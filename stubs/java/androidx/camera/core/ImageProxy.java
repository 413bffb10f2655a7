/*
 * Unlike CameraX, where ImageProxy is an interface that also offers the image format and crop
 * rectangle, this stub is a final class with no such methods.
 */
package androidx.camera.core;

import java.nio.ByteBuffer;

/** Stands in for CameraX and the camera (no camera device here): a frame or a captured JPEG. */
public final class ImageProxy {
    public static final class PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride, pixelStride;

        PlaneProxy(byte[] a, int off, int len, int rowStride, int pixelStride) {
            buffer = ByteBuffer.wrap(a, off, len).slice();
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getRowStride() {
            return rowStride;
        }

        public int getPixelStride() {
            return pixelStride;
        }
    }

    private final int width, height;
    private final PlaneProxy[] planes;
    private final ImageInfo info;
    private Runnable onClose;

    ImageProxy(int width, int height, PlaneProxy[] planes, long timestamp, Runnable onClose) {
        this.width = width;
        this.height = height;
        this.planes = planes;
        info = new ImageInfo(timestamp);
        this.onClose = onClose;
    }

    public PlaneProxy[] getPlanes() {
        return planes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ImageInfo getImageInfo() {
        return info;
    }

    /** Gives the frame back to the camera (once). */
    public synchronized void close() {
        Runnable r = onClose;
        onClose = null;
        if (r != null) r.run();
    }
}
