/*
 * Emits an ocrImage error, tagged with the request id, when still-image text recognition fails.
 */
package com.quavenia.ai;

import com.google.android.gms.tasks.OnFailureListener;

/// ML Kit Text Recognition: still-image OCR failure callback.
public final class OcrImageFailureListener implements OnFailureListener {
    public final OcrImageTask task;

    public OcrImageFailureListener(OcrImageTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(Exception e) {
        String msg = String.valueOf(e.getMessage());
        // Any message containing download or unavailable, in any letter case, becomes the code
        // model_downloading; every other message passes through unchanged.
        String err = (msg.toLowerCase().contains("download")
                || msg.toLowerCase().contains("unavailable"))
                ? "model_downloading"
                : msg;
        task.scanner.emit(ScannerController.ev("ocrImage").put2("id", task.imageId).put2("error", err));
    }
}
