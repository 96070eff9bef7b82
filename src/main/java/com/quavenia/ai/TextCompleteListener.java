package com.quavenia.ai;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/// Completion callback of a live OCR pass: frees the analyzer and closes the frame.
public final class TextCompleteListener implements OnCompleteListener {
    public final ScannerController scanner;
    public final ImageProxy imageProxy;

    public TextCompleteListener(ScannerController scanner, ImageProxy imageProxy) {
        this.scanner = scanner;
        this.imageProxy = imageProxy;
    }

    @Override
    public void onComplete(Task task) {
        // Both steps run on every completion, so a pass never leaves busy set or its frame open.
        scanner.busy = false;
        imageProxy.close();
    }
}
