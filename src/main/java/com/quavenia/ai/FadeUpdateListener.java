package com.quavenia.ai;

import android.animation.ValueAnimator;

/// ScanOverlay frame updates: the animated value itself is not used, each frame
/// only fades the dim flash and the focus ring.
public final class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final ScanOverlay overlay;

    public FadeUpdateListener(ScanOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator a) {
        // Fade the press dim and focus ring back out on every frame.
        if (overlay.dim > 0) overlay.dim = Math.max(0f, overlay.dim - 0.06f);
        // The ring fades at half the dim rate: from 1 it takes about 34 frames, against 17 for the
        // dim.
        if (overlay.ringAlpha > 0) overlay.ringAlpha = Math.max(0f, overlay.ringAlpha - 0.03f);
        overlay.invalidate();
    }
}
