package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.camera.core.resolutionselector.ResolutionSelector;

/** Stands in for CameraX and the camera (no camera device here): the viewfinder stream. */
public final class Preview extends UseCase {
    /** Takes the picture the camera sees, on the main thread. */
    public interface SurfaceProvider {
        void show(Bitmap picture);
    }

    volatile SurfaceProvider provider;

    private Preview() {}

    public void setSurfaceProvider(SurfaceProvider p) {
        provider = p;
    }

    public static final class Builder {
        private final Preview p = new Preview();

        public Builder setResolutionSelector(ResolutionSelector s) {
            p.selector = s;
            return this;
        }

        public Preview build() {
            return p;
        }
    }
}
