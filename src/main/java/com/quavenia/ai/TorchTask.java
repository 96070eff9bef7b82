/*
 * Turns the torch on or off through CameraX and emits a torch event every time.
 */
package com.quavenia.ai;

/// Switches the torch when the camera has a flash unit and reports the state.
public final class TorchTask implements Runnable {
    public final ScannerController scanner;
    public final boolean on;

    public TorchTask(ScannerController scanner, boolean on) {
        this.scanner = scanner;
        this.on = on;
    }

    @Override
    public void run() {
        ScannerController.JsonEvent e;
        // Without a running camera or a flash unit, nothing is switched, and the event reports on
        // false and available false whatever was asked.
        if (scanner.camera != null && scanner.camera.getCameraInfo().hasFlashUnit()) {
            // torchOn keeps the requested state on the shared scanner.
            scanner.torchOn = on;
            scanner.camera.getCameraControl().enableTorch(on);
            e = ScannerController.ev("torch").put2("on", on).put2("available", true);
        } else {
            e = ScannerController.ev("torch").put2("on", false).put2("available", false);
        }
        scanner.emit(e);
    }
}
