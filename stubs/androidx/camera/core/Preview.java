// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.lifecycle.LifecycleOwner;

/** The camera's live picture, shown by the surface provider while bound. */
public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    private Preview(ResolutionSelector resolutionSelector) {
        super(resolutionSelector);
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        surfaceProvider.onSurfaceRequested(camera);
    }

    @Override
    public void onBind(StandInCamera camera, LifecycleOwner owner) {
        super.onBind(camera, owner);
        if (surfaceProvider != null) surfaceProvider.onSurfaceRequested(camera);
    }

    @Override
    public void onUnbind() {
        super.onUnbind();
        if (surfaceProvider != null) surfaceProvider.onSurfaceRequested(null);
    }

    /** Shows the picture of the camera it is handed; null: nothing to show. */
    public interface SurfaceProvider {
        void onSurfaceRequested(Camera camera);
    }

    public static final class Builder {
        private ResolutionSelector resolutionSelector;

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            this.resolutionSelector = resolutionSelector;
            return this;
        }

        public Preview build() {
            return new Preview(resolutionSelector);
        }
    }
}
