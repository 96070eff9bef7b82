package com.quavenia.ai;

import androidx.camera.core.ImageCapture;

/// Full-resolution photo through CameraX, falling back to a preview frame when
/// no capture use case is bound.
public final class CapturePhotoTask implements Runnable {
    public final ScannerController scanner;

    public CapturePhotoTask(ScannerController scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        // Without a camera there is no preview fallback either; the page gets an error event.
        if (scanner.camera == null) {
            scanner.emit(ScannerController.ev("photo").put2("error", "Camera is not running."));
            return;
        }
        // Shutter acknowledgement for the still path: dim the frame while the
        // photo is taken; the overlay fades it back out.
        if (scanner.overlay != null) {
            scanner.overlay.dim = 1f;
            scanner.overlay.invalidate();
        }
        ImageCapture capture = scanner.capture;
        if (capture == null) {
            scanner.photoFromPreview();
            return;
        }
        // FailureHandler casts its owner back to CapturePhotoTask to reach the scanner, so this
        // task must be passed as owner.
        capture.takePicture(scanner.netExec, new FailureHandler(this));
    }
}
