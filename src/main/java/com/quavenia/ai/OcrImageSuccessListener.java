/*
 * Emits the text recognized in a still image as an ocrImage event carrying the request id.
 */
package com.quavenia.ai;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

/// ML Kit Text Recognition: still-image OCR success callback.
public final class OcrImageSuccessListener implements OnSuccessListener {
    public final OcrImageTask task;

    public OcrImageSuccessListener(OcrImageTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Object result) {
        Text text = (Text) result;
        // textIn gets null where live OCR passes its vis array. Unlike live OCR, the text is
        // emitted even when it is empty.
        task.scanner.emit(ScannerController.ev("ocrImage").put2("id", task.imageId)
                .put2("text", ScannerController.textIn(text, null)));
    }
}
