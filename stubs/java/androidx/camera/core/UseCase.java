package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

/** Stands in for CameraX and the camera (no camera device here): what a camera is bound to. */
public abstract class UseCase {
    ResolutionSelector selector;

    UseCase() {}
}
