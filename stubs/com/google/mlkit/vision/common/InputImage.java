// Stand-in for ML Kit (com.google.mlkit), whose detectors cannot run under Robolectric: the members the app calls.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

/** A picture for a detector: its luminance, turned upright by the given rotation. */
public class InputImage {
    public final byte[] luma;
    public final int width, height;

    private InputImage(byte[] luma, int width, int height, int rotationDegrees) {
        // Each quarter turn is clockwise: the last row becomes the first column.
        for (int turn = 0; turn < (rotationDegrees / 90) % 4; turn++) {
            byte[] turned = new byte[luma.length];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) turned[x * height + (height - 1 - y)] = luma[y * width + x];
            luma = turned;
            int t = width; width = height; height = t;
        }
        this.luma = luma;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] luma = new byte[w * h];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            luma[i] = (byte) ((((c >> 16) & 255) * 299 + ((c >> 8) & 255) * 587 + (c & 255) * 114) / 1000);
        }
        return new InputImage(luma, w, h, rotationDegrees);
    }

    /** A YUV_420_888 image: its first plane is the luminance. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        int w = image.getWidth(), h = image.getHeight();
        Image.Plane y = image.getPlanes()[0];
        ByteBuffer buf = y.getBuffer();
        byte[] luma = new byte[w * h];
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++)
                luma[row * w + col] = buf.get(row * y.getRowStride() + col * y.getPixelStride());
        return new InputImage(luma, w, h, rotationDegrees);
    }
}
