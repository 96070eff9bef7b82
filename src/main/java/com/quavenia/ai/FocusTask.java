package com.quavenia.ai;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Rational;

import java.util.concurrent.TimeUnit;

import k.l0;
import k.m0_2;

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
        m0_2 mpf = scanner.preview.getMeteringPointFactory();
        u.o_2 displayFactory = (u.o_2) mpf;
        float[] coords = {vx, vy};
        PointF mapped;
        // The matrix is read and applied under the factory's own lock so it cannot change midway.
        synchronized (displayFactory) {
            Matrix transform = displayFactory.c;
            if (transform == null) {
                // No transform yet: use the factory's fixed fallback point.
                mapped = u.o_2.d;
            } else {
                // mapPoints overwrites coords in place; vx and vy keep the view position for the
                // ring.
                transform.mapPoints(coords);
                mapped = new PointF(coords[0], coords[1]);
            }
        }
        // Metering point: mapped position, size 0.15, surface aspect ratio.
        Rational aspect = mpf.a;
        l0 p = new l0();
        p.a = mapped.x;
        p.b = mapped.y;
        p.c = 0.15F;
        p.d = aspect;
        // Camera control errors are swallowed so the focus ring still shows.
        try {
            k.m_2 control = scanner.camera.getCameraControl();
            k.F builder = new k.F(p);
            builder.d = TimeUnit.SECONDS.toMillis(3L);
            control.startFocusAndMetering(new k.G_2(builder));
        } catch (Exception _panic) {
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
