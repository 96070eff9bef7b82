package com.quavenia.ai;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

/// ML Kit Text Recognition: live OCR success callback. Emits the text, capped at
/// 4000 characters, while live OCR is on.
public final class TextSuccessListener implements OnSuccessListener {
    public final ScannerController scanner;
    public final int[] vis;

    public TextSuccessListener(ScannerController scanner, int[] vis) {
        this.scanner = scanner;
        this.vis = vis;
    }

    @Override
    public void onSuccess(Object result) {
        Text text = (Text) result;
        String t = ScannerController.textIn(text, vis);
        // ocrOn is checked when the result arrives, so results after OCR is switched off are
        // dropped; empty text is never emitted.
        if (scanner.ocrOn && t.length() > 0) {
            if (t.length() > 4000) t = t.substring(0, 4000);
            scanner.emit(ScannerController.ev("ocr").put2("text", t));
        }
    }
}
