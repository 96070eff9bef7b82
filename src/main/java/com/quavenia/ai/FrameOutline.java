package com.quavenia.ai;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/// Rounded outline of the preview frame: 12 CSS px corners at the page's pixel ratio.
public final class FrameOutline extends ViewOutlineProvider {
    public final ScannerController scanner;

    public FrameOutline(ScannerController scanner) {
        this.scanner = scanner;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 12 * scanner.rdpr);
    }
}
