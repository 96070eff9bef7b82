/*
 * Sets the scanner's paused flag and mirrors it as the overlay tint, repainting with invalidate.
 * With no overlay, only the flag changes.
 */
package com.quavenia.ai;

public final class SetPausedTask implements Runnable {
    public final ScannerController scanner;
    public final boolean paused;

    public SetPausedTask(ScannerController scanner, boolean paused) {
        this.scanner = scanner;
        this.paused = paused;
    }

    @Override public void run() {
        scanner.paused = paused;
        if (scanner.overlay != null) { scanner.overlay.tinted = scanner.paused; scanner.overlay.invalidate(); }
    }
}
