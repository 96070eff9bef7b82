// Stand-in camera device (no machine here has one), for the CameraX stand-in: a back lens with a
// flash and a front lens without. Both see the picture named by the system property camera.picture
// (a PNG or JPEG file), else a plain mid-grey 1280x720 picture.
package androidx.camera.core;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** One lens of the stand-in device. */
public final class StandInCamera implements Camera, CameraInfo, CameraControl {
    public static final List<StandInCamera> LENSES = List.of(new StandInCamera(1, true), new StandInCamera(0, false));

    public final int lensFacing;
    private final boolean flashUnit;
    volatile boolean torch;
    volatile FocusMeteringAction focus;

    private StandInCamera(int lensFacing, boolean flashUnit) {
        this.lensFacing = lensFacing;
        this.flashUnit = flashUnit;
    }

    @Override public CameraInfo getCameraInfo() { return this; }

    @Override public CameraControl getCameraControl() { return this; }

    @Override public boolean hasFlashUnit() { return flashUnit; }

    @Override
    public ListenableFuture<Void> enableTorch(boolean on) {
        if (!flashUnit) return Futures.immediateFailedFuture(new IllegalStateException("No flash unit"));
        torch = on;
        return Futures.immediateVoidFuture();
    }

    @Override
    public ListenableFuture<Void> startFocusAndMetering(FocusMeteringAction action) {
        focus = action;
        return Futures.immediateVoidFuture();
    }

    /** What the lenses see, as ARGB pixels row by row, and its luminance. */
    public static final class Picture {
        public final String path;
        public final int width, height;
        public final int[] argb;
        final byte[] luma;

        Picture(String path, int width, int height, int[] argb) {
            this.path = path;
            this.width = width;
            this.height = height;
            this.argb = argb;
            luma = new byte[argb.length];
            for (int i = 0; i < argb.length; i++) {
                int c = argb[i];
                luma[i] = (byte) ((((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000);
            }
        }
    }

    private static Picture picture;

    /** The picture named by camera.picture now, read again when the name changes. */
    public static synchronized Picture picture() {
        String path = System.getProperty("camera.picture");
        if (picture != null && java.util.Objects.equals(picture.path, path)) return picture;
        if (path == null) {
            int[] grey = new int[1280 * 720];
            Arrays.fill(grey, 0xFF808080);
            return picture = new Picture(null, 1280, 720, grey);
        }
        try {
            BufferedImage img = ImageIO.read(new File(path));
            if (img == null) throw new IOException("Not a PNG or JPEG picture: " + path);
            int w = img.getWidth(), h = img.getHeight();
            return picture = new Picture(path, w, h, img.getRGB(0, 0, w, h, null, 0, w));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
