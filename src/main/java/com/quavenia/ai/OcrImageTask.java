/*
 * Decodes the base64 image and passes it to the scanner's shared text recognition client. The
 * success and failure listeners run on the main thread. Every event emitted here or by those
 * listeners carries imageId as id, so each reply can be matched to its request.
 */
package com.quavenia.ai;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Executor;

/// Still-image OCR on a base64 image, without the 4000-character cap of live
/// OCR; results are emitted as `ocrImage`.
public final class OcrImageTask implements Runnable {
    public final ScannerController scanner;
    public final String encoded;
    public final String imageId;

    public OcrImageTask(ScannerController scanner, String encoded, String imageId) {
        this.scanner = scanner;
        this.encoded = encoded;
        this.imageId = imageId;
    }

    @Override
    public void run() {
        String id = imageId;
        try {
            Bitmap bmp = ScannerController.decodeB64(encoded, 2400);
            // An image that cannot be decoded ends here with an error event, and no OCR runs.
            if (bmp == null) {
                scanner.emit(ScannerController.ev("ocrImage").put2("id", id).put2("error", "Could not read this image."));
                return;
            }
            // Rotation 0 treats the bitmap as already upright.
            Task task = scanner.textClient().process(InputImage.fromBitmap(bmp, 0));
            OcrImageSuccessListener onSuccess = new OcrImageSuccessListener(this);
            Executor mainExecutor = TaskExecutors.MAIN_THREAD;
            task.addOnSuccessListener(mainExecutor, onSuccess);
            task.addOnFailureListener(mainExecutor, new OcrImageFailureListener(this));
        } catch (Throwable t) {
            scanner.emit(ScannerController.ev("ocrImage").put2("id", id).put2("error", String.valueOf(t.getMessage())));
        }
    }
}
