package com.quavenia.ai;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

/// Full-surface transparent overlay drawn above the live camera preview.
/// It acknowledges a shutter press with a brief dim flash, shows a
/// tap-to-focus ring, and can tint the whole preview.
public final class ScanOverlay extends View {
    /**
     * Pixels per dp; stroke widths and the focus ring radius are scaled by it.
     */
    public final float density;

    // Acknowledgement layers (fade out after a capture).
    public float dim = 0f;        // 0..1, brief dim flash
    /**
     * -1 means no tap yet; onDraw skips the ring while focusX is negative.
     */
    public float focusX = -1, focusY = -1;
    public float ringAlpha = 0f;  // focus ring pop

    // Ambient look (set from outside).
    public boolean tinted = false;

    public final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final ValueAnimator sweepAnim;

    public ScanOverlay(Context c) {
        super(c);
        // Stroke paints set up here are not used when drawing.
        Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint thinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        density = c.getResources().getDisplayMetrics().density;
        // Touches are not consumed here, so they reach the views beneath the overlay.
        setClickable(false);
        setFocusable(false);

        linePaint.setColor(0xFFFFFFFF);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3.5f * density);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        thinPaint.setStrokeWidth(2f * density);

        // Alpha is overwritten on every draw, so only the RGB part of this color matters.
        flashPaint.setColor(0xFF10B981);

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2f * density);
        ringPaint.setColor(0xFFFFFFFF);

        // Endless linear 0..1 and back animator; every frame advances the fades.
        sweepAnim = ValueAnimator.ofFloat(0f, 1f);
        sweepAnim.setDuration(2200);
        sweepAnim.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnim.setRepeatMode(ValueAnimator.REVERSE);
        sweepAnim.setInterpolator(new LinearInterpolator());
        sweepAnim.addUpdateListener(new FadeUpdateListener(this));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The fades advance only from this animator, so dim and ringAlpha decay only while the
        // view is attached.
        sweepAnim.start();
    }

    @Override
    public void onDetachedFromWindow() {
        // The animator repeats forever, so it is cancelled on detach to stop frame updates for a
        // detached view.
        sweepAnim.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        // Nothing is drawn until layout has given the view a size.
        if (w <= 0 || h <= 0) return;

        // Translucent dark blue tint over the preview.
        if (tinted) canvas.drawColor(0x660F1E3D);

        // Brief capture-press dim flash (only to reinforce the shutter).
        if (dim > 0) {
            // A dim of 1 maps to alpha 90 of 255, about 35% opacity at the start of a flash.
            flashPaint.setAlpha((int) (dim * 90));
            canvas.drawRect(0, 0, w, h, flashPaint);
        }

        // One-shot focus ring that pops and fades at the tap point.
        if (ringAlpha > 0 && focusX >= 0) {
            int stroke = (int) (ringAlpha * 255);
            ringPaint.setAlpha(stroke);
            // The radius grows as the ring fades: 26 dp at alpha 1, 36 dp at alpha 0.
            float r = (26 + (1f - ringAlpha) * 10) * density;
            canvas.drawCircle(focusX, focusY, r, ringPaint);
        }
    }

}
