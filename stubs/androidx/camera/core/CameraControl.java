// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/** Torch and focus of a camera; each call returns a future that is done when the change took effect. */
public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);

    ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action);
}
