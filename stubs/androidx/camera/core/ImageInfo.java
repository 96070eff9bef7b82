// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

/** Facts about an image. */
public interface ImageInfo {
    int getRotationDegrees();
}
