/*
 * Runs the scanner's feedback, sets the overlay dim to full so that it flashes and fades, and then
 * emits the given event.
 */
package com.quavenia.ai;

/// Capture-press acknowledgement, then emit the capture to the web bridge.
public final class FeedbackRunnable implements Runnable {
    public final ScannerController scanner;
    public final ScannerController.JsonEvent payload;

    public FeedbackRunnable(ScannerController scanner, ScannerController.JsonEvent payload) {
        this.scanner = scanner;
        this.payload = payload;
    }

    @Override
    public void run() {
        scanner.feedback();
        if (scanner.overlay != null) {
            scanner.overlay.dim = 1f;
            scanner.overlay.invalidate();
        }
        scanner.emit(payload);
    }
}
