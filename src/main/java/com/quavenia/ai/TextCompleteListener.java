package com.quavenia.ai;

import k.f0_2;

/// Completion callback of a live OCR pass: frees the analyzer and closes the frame.
public final class TextCompleteListener implements G0.e_2 {
    public final ScannerController scanner;
    public final f0_2 imageProxy;

    public TextCompleteListener(ScannerController scanner, f0_2 imageProxy) {
        this.scanner = scanner;
        this.imageProxy = imageProxy;
    }

    @Override
    public void onComplete(G0.j task) {
        // Both steps run on every completion, so a pass never leaves busy set or its frame open.
        scanner.busy = false;
        imageProxy.close();
    }
}
