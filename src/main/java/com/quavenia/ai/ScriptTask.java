package com.quavenia.ai;

import android.graphics.Bitmap;

/// Main-thread posts: delivers a preview frame as a photo (kind 0) or runs
/// JavaScript in the WebView (other kinds).
public final class ScriptTask implements Runnable {
    public final int kind;

    public final Object target;

    public final Object payload;

    public ScriptTask(final int kind, final Object target, final Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            // Preview frames are sent with rotation 0 and source "preview", unlike full captures.
            case 0 -> ((ScannerController) target).emitPhoto((Bitmap) payload, 0, "preview");
            // Kind 1 reaches the WebView through an HttpGetTask's scanner; the payload must be a
            // String.
            case 1 ->
                ((HttpGetTask) target).scanner.web.evaluateJavascript((String) payload, null);
            default -> ((ScannerController) target).web.evaluateJavascript((String) payload, null);
        }
    }
}
