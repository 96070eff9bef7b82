package com.quavenia.ai;

import java.util.concurrent.TimeUnit;

import androidx.camera.core.CameraControl;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;

/// Tap-to-focus. `x` and `y` are the tap position normalized to 0..1 within the
/// preview view. They are mapped to a metering point through the preview's own
/// factory and handed to the camera for a focus and metering run that cancels
/// itself after 3 seconds.
public final class FocusTask implements Runnable {
    public final ScannerController scanner;
    public final float x;
    public final float y;

    public FocusTask(ScannerController scanner, float x, float y) {
        this.scanner = scanner;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        ScannerController scanner = this.scanner;
        // Before layout getWidth is 0, which would map every tap to the origin.
        if (scanner.camera == null || scanner.preview == null || scanner.preview.getWidth() == 0) {
            return;
        } // nothing to focus yet

        float vx = x * scanner.preview.getWidth();
        float vy = y * scanner.preview.getHeight(); // normalized -> view px
        MeteringPointFactory mpf = scanner.preview.getMeteringPointFactory();
        // Metering point: the view position mapped by the preview's factory, size 0.15.
        MeteringPoint p = mpf.createPoint(vx, vy, 0.15F);
        // Camera control errors are swallowed so the focus ring still shows.
        try {
            CameraControl control = scanner.camera.getCameraControl();
            control.startFocusAndMetering(new FocusMeteringAction.Builder(p).setAutoCancelDuration(3, TimeUnit.SECONDS).build());
        } catch (Exception ignored) {
        }
        // Focus ring at the tap point, in view pixels.
        if (scanner.overlay != null) {
            // The ring uses view pixels, not the mapped metering coordinates.
            scanner.overlay.focusX = vx;
            scanner.overlay.focusY = vy;
            scanner.overlay.ringAlpha = 1f; // one-shot pop-out + fade
            scanner.overlay.invalidate();
        }
    }
}
