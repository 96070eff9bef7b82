/*
 * A single callback object that serves three roles, and the role decides what owner must be. As
 * the frame analyzer and as the OCR failure listener, owner is a ScannerController; as the image
 * capture callback, it is a CapturePhotoTask. A captured JPEG is decoded and emitted as a photo
 * together with its rotation. Any capture problem posts a PhotoRetryTask to the main thread, which
 * falls back to a preview frame.
 */
package com.quavenia.ai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnFailureListener;

/// Shared camera callback: frame analysis, captured photo handling and OCR failures.
public final class FailureHandler extends ImageCapture.OnImageCapturedCallback
        implements OnFailureListener, ImageAnalysis.Analyzer {
    /**
     * Each callback casts owner to the type its role expects, so a mismatched owner throws
     * ClassCastException.
     */
    public final Object owner;

    public FailureHandler(Object owner) {
        this.owner = owner;
    }

    @Override
    public void analyze(ImageProxy image) {
        ((ScannerController) owner).analyzeFrame(image);
    }

    @Override
    public void onCaptureSuccess(ImageProxy image) {
        CapturePhotoTask task = (CapturePhotoTask) owner;
        try {
            // ImageProxy planes are only valid while the proxy is open, so copy the
            // JPEG out before closing it; on failure fall back to a preview frame.
            ByteBuffer buf = image.getPlanes()[0].getBuffer();
            byte[] jpeg = new byte[buf.remaining()];
            buf.get(jpeg);
            int rotation = image.getImageInfo().getRotationDegrees();
            // The rotation and the bytes are read before the proxy is closed, because neither can
            // be read afterwards.
            image.close();
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (bitmap == null) {
                // Mode 0 marks a JPEG that could not be decoded; 1 marks a thrown error and 2
                // marks onError. All three take the same preview fallback.
                task.scanner.main.post(new PhotoRetryTask(this, 0));
                return;
            }
            task.scanner.emitPhoto(bitmap, rotation, "image_capture");
        } catch (Throwable t) {
            // The close is wrapped because the throw may have come after the proxy was already
            // closed.
            try {
                image.close();
            } catch (Throwable ignored) {
            }
            task.scanner.main.post(new PhotoRetryTask(this, 1));
        }
    }

    @Override
    public void onError(ImageCaptureException e) {
        CapturePhotoTask task = (CapturePhotoTask) owner;
        task.scanner.main.post(new PhotoRetryTask(this, 2));
    }

    @Override
    public void onFailure(Exception e) {
        // OCR failures are handed to the scanner's ocrError.
        ScannerController scanner = (ScannerController) owner;
        scanner.ocrError(e);
    }
}
