package androidx.camera.core.resolutionselector;

/** Stands in for CameraX and the camera (no camera device here): how a use case picks its size. */
public final class ResolutionSelector {
    private ResolutionStrategy resolution;

    private ResolutionSelector() {}

    public ResolutionStrategy getResolutionStrategy() {
        return resolution;
    }

    public static final class Builder {
        private final ResolutionSelector s = new ResolutionSelector();

        public Builder setAspectRatioStrategy(AspectRatioStrategy a) {
            return this;
        }

        public Builder setResolutionStrategy(ResolutionStrategy r) {
            s.resolution = r;
            return this;
        }

        public ResolutionSelector build() {
            return s;
        }
    }
}
