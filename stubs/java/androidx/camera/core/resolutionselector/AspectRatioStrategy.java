package androidx.camera.core.resolutionselector;

/**
 * Stands in for CameraX and the camera (no camera device here): the aspect asked for. The
 * stand-in keeps each picture's own aspect.
 */
public final class AspectRatioStrategy {
    public static final AspectRatioStrategy RATIO_4_3_FALLBACK_AUTO_STRATEGY =
            new AspectRatioStrategy();

    private AspectRatioStrategy() {}
}
