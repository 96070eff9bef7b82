/*
 * Forwards a successful detection result to scanner.handleHits, together with the frame width and
 * height captured when this listener was built.
 */
package com.quavenia.ai;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;

public final class HitsListener implements OnSuccessListener<List> {
    public final ScannerController scanner;
    public final int iw;
    public final int ih;

    public HitsListener(ScannerController scanner, int iw, int ih) {
        this.scanner = scanner;
        this.iw = iw;
        this.ih = ih;
    }

    @Override public void onSuccess(List hits) { scanner.handleHits(hits, iw, ih); }
}
