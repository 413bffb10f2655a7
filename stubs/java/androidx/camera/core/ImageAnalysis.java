package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

/**
 * Stands in for CameraX and the camera (no camera device here): the frames for analysis. The
 * stand-in always keeps only the latest frame and always gives YUV_420_888.
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    volatile Executor executor;
    volatile Analyzer analyzer;

    private ImageAnalysis() {}

    public void setAnalyzer(Executor e, Analyzer a) {
        executor = e;
        analyzer = a;
    }

    public static final class Builder {
        private final ImageAnalysis a = new ImageAnalysis();

        public Builder setResolutionSelector(ResolutionSelector s) {
            a.selector = s;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setOutputImageFormat(int format) {
            return this;
        }

        public ImageAnalysis build() {
            return a;
        }
    }
}
