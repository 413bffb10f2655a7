package androidx.camera.core;

import java.util.concurrent.TimeUnit;

/** Stands in for CameraX and the camera (no camera device here): a focus and metering request. */
public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 2;

    private FocusMeteringAction() {}

    public static final class Builder {
        public Builder(MeteringPoint point, int flags) {}

        public Builder setAutoCancelDuration(long duration, TimeUnit unit) {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
