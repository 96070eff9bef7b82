/*
 * Reports a failed ML Kit barcode pass on a still image by emitting an image event whose error is
 * the exception message.
 */
package com.quavenia.ai;

import com.google.android.gms.tasks.OnFailureListener;

/// ML Kit Barcode Scanning: failure callback.
public final class BarcodeFailureListener implements OnFailureListener {
    public final BarcodeScanTask task;

    public BarcodeFailureListener(BarcodeScanTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(Exception e) {
        // String.valueOf turns a null message into the text "null", so the error field is never
        // null.
        task.scanner.emit(ScannerController.ev("image").put2("error", String.valueOf(e.getMessage())));
    }
}
