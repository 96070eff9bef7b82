// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.lifecycle.LifecycleOwner;

/** A use of the camera; the camera provider binds it to a lens and a lifecycle owner. */
public abstract class UseCase {
    final ResolutionSelector resolutionSelector;
    volatile StandInCamera camera;
    volatile LifecycleOwner owner;

    UseCase(ResolutionSelector resolutionSelector) {
        this.resolutionSelector = resolutionSelector;
    }

    public void onBind(StandInCamera camera, LifecycleOwner owner) {
        this.camera = camera;
        this.owner = owner;
    }

    public void onUnbind() {
        camera = null;
        owner = null;
    }
}
