/*
 * Stops scanning in this order: clears scanner.active, calls release(), then emits a "stopped"
 * event to the page.
 */
package com.quavenia.ai;

public final class StopScanTask implements Runnable {
    public final ScannerController scanner;

    public StopScanTask(ScannerController scanner) {
        this.scanner = scanner;
    }

    @Override public void run() { scanner.active = false; scanner.release(); scanner.emit(ScannerController.ev("stopped")); }
}
