// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

/** What a camera offers. */
public interface CameraInfo {
    boolean hasFlashUnit();
}
