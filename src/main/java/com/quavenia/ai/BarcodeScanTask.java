/*
 * Decodes a base64 still image into a bitmap and runs an ML Kit barcode scanner over it that
 * accepts every barcode format. The scanner client is built on first use and kept in scanner.ml,
 * so later scans reuse it. Results and failures come back on the main thread through
 * BarcodeSuccessListener and BarcodeFailureListener, and both emit an image event. A failed
 * decode, or anything thrown here, emits an image event with an error instead.
 */
package com.quavenia.ai;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Executor;

/// Still-image barcode decoding via ML Kit. Emits
/// `{type:'image', results:[...]}`.
public final class BarcodeScanTask implements Runnable {
    public final ScannerController scanner;
    public final String encoded;

    public BarcodeScanTask(ScannerController scanner, String encoded) {
        this.scanner = scanner;
        this.encoded = encoded;
    }

    @Override
    public void run() {
        try {
            // A null bitmap from decodeB64 is reported as an unreadable image, and no scan is
            // started.
            Bitmap bmp = ScannerController.decodeB64(encoded, 2400);
            if (bmp == null) {
                scanner.emit(ScannerController.ev("image").put2("error", "Could not read this image."));
                return;
            }
            // Rotation 0 treats the bitmap as already upright.
            InputImage img = InputImage.fromBitmap(bmp, 0);
            if (scanner.ml == null)
                scanner.ml =
                        BarcodeScanning.getClient(
                                new BarcodeScannerOptions.Builder()
                                        .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS)
                                        .build());
            Task task = scanner.ml.process(img);
            BarcodeSuccessListener onSuccess = new BarcodeSuccessListener(this);
            // Both listeners run on the main thread executor, not on the thread that called run.
            Executor mainExecutor = TaskExecutors.MAIN_THREAD;
            task.addOnSuccessListener(mainExecutor, onSuccess);
            task.addOnFailureListener(mainExecutor, new BarcodeFailureListener(this));
        } catch (Throwable t) {
            scanner.emit(ScannerController.ev("image").put2("error", String.valueOf(t.getMessage())));
        }
    }
}
