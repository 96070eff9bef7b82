package com.quavenia.ai;

/// Stores the page's scan rect (CSS px, visible band and device pixel ratio), then
/// sizes and places the preview frame under it.
public final class SetRectTask implements Runnable {
    public final ScannerController scanner;
    public final float x, y, w, h, clipTop, clipBottom, dpr;
    public final boolean visible;

    public SetRectTask(ScannerController scanner, float x, float y, float w, float h,
                       float clipTop, float clipBottom, float dpr, boolean visible) {
        this.scanner = scanner;
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.clipTop = clipTop; this.clipBottom = clipBottom; this.dpr = dpr;
        this.visible = visible;
    }

    @Override public void run() {
        scanner.rx = x; scanner.ry = y; scanner.rw = w; scanner.rh = h;
        scanner.rcTop = clipTop; scanner.rcBottom = clipBottom; scanner.rdpr = dpr;
        scanner.rVisible = visible;
        scanner.applyRect();
    }
}
