// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

/** A point of the camera's view, 0..1 on each axis, and its size as a part of the view. */
public final class MeteringPoint {
    final float x, y, size;

    MeteringPoint(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }
}
