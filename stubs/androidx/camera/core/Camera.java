// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

/** A camera bound to a lifecycle. */
public interface Camera {
    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
