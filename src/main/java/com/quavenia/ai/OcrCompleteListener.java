/*
 * Sits between a finished task on a camera frame and the OCR pass. onComplete fires on success and
 * failure alike and ignores the task's result. When OCR is off, or the last OCR started less than
 * OCR_MS ago, it clears scanner.busy and closes the frame itself. Otherwise the frame stays open
 * and goes to runOcr.
 */
package com.quavenia.ai;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public final class OcrCompleteListener implements OnCompleteListener {
    public final ScannerController scanner;
    public final InputImage im;
    public final ImageProxy iproxy;
    public final int width;
    public final int height;

    public OcrCompleteListener(ScannerController scanner, InputImage im, ImageProxy iproxy, int width, int height) {
        this.scanner = scanner;
        this.im = im;
        this.iproxy = iproxy;
        this.width = width;
        this.height = height;
    }

    @Override public void onComplete(Task task) {
        long nowM = System.currentTimeMillis();
        // OCR runs at most every 700 ms; otherwise the frame is released here
        if (!scanner.ocrOn || (nowM - scanner.lastOcr) < ScannerController.OCR_MS) { scanner.busy = false; iproxy.close(); return; }
        // The timestamp is taken before runOcr starts, so the interval counts from start to start.
        // With lastOcr 1000 and now 1500, the gate passes only if OCR_MS is 500 or less.
        scanner.lastOcr = nowM;
        scanner.runOcr(im, iproxy, width, height);
    }
}
