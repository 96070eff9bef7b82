// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

import android.media.Image;

import java.nio.ByteBuffer;

/** An image from the camera; closing it hands its buffer back. */
public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getWidth();

    int getHeight();

    ImageInfo getImageInfo();

    PlaneProxy[] getPlanes();

    Image getImage();

    interface PlaneProxy {
        ByteBuffer getBuffer();
    }
}
