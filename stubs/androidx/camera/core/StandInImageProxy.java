// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the images of the
// stand-in camera (StandInCamera).
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** An analysis frame (YUV_420_888, luminance in the first plane) or a still (one JPEG plane); rotation 0. */
final class StandInImageProxy implements ImageProxy, ImageInfo {
    private final int width, height;
    private final ByteBuffer plane;
    private final Image image;
    private final Runnable onClose;
    private boolean closed;

    private StandInImageProxy(int width, int height, ByteBuffer plane, Image image, Runnable onClose) {
        this.width = width;
        this.height = height;
        this.plane = plane;
        this.image = image;
        this.onClose = onClose;
    }

    static StandInImageProxy frame(StandInCamera.Picture p, Runnable onClose) {
        byte[] chroma = new byte[(p.width / 2) * (p.height / 2)];
        Arrays.fill(chroma, (byte) 128);
        Image.Plane[] planes = {
                new Plane(ByteBuffer.wrap(p.luma), p.width),
                new Plane(ByteBuffer.wrap(chroma), p.width / 2),
                new Plane(ByteBuffer.wrap(chroma.clone()), p.width / 2)};
        return new StandInImageProxy(p.width, p.height, ByteBuffer.wrap(p.luma), new Yuv(p.width, p.height, planes), onClose);
    }

    static StandInImageProxy jpeg(StandInCamera.Picture p) {
        BufferedImage img = new BufferedImage(p.width, p.height, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, p.width, p.height, p.argb, 0, p.width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new StandInImageProxy(p.width, p.height, ByteBuffer.wrap(out.toByteArray()), null, null);
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        if (onClose != null) onClose.run();
    }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    @Override public ImageInfo getImageInfo() { return this; }

    /**
     * Always 0 here, whereas CameraX reports how far the image must be turned to stand upright for
     * the target rotation.
     */
    @Override public int getRotationDegrees() { return 0; }

    /**
     * One plane for both kinds: for analysis frames CameraX gives all three YUV planes, but here
     * only the luminance plane comes back; all three are reachable through getImage().
     */
    @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[] {plane::duplicate}; }

    @Override public Image getImage() { return image; }

    private static final class Yuv extends Image {
        private final int width, height;
        private final Plane[] planes;

        Yuv(int width, int height, Plane[] planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }

        @Override public int getWidth() { return width; }

        @Override public int getHeight() { return height; }

        @Override public long getTimestamp() { return 0; }

        @Override public int getTransform() { return 0; }

        @Override public int getScalingMode() { return 0; }

        @Override public Plane[] getPlanes() { return planes; }

        @Override public void close() {}
    }

    private static final class Plane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        Plane(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
        }

        @Override public int getRowStride() { return rowStride; }

        @Override public int getPixelStride() { return 1; }

        @Override public ByteBuffer getBuffer() { return buffer.duplicate(); }
    }
}
