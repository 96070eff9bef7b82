/*
 * Acts on the shared ScannerController or on its activity, depending on mode.
 */
package com.quavenia.ai;

import android.content.Intent;
import android.net.Uri;

/// Mode 0 flips between the back and front camera; any other mode opens this
/// app's system settings page.
public final class LensTask implements Runnable {
    public final int mode;
    public final ScannerController scanner;

    public LensTask(final ScannerController scanner, final int mode) {
        this.mode = mode;
        this.scanner = scanner;
    }

    @Override
    public void run() {
        ScannerController scanner = this.scanner;
        switch (mode) {
            case 0:
                // Lens facing: 1 = back, 0 = front.
                scanner.lensFacing = (scanner.lensFacing == 1) ? 0 : 1;
                // Rebinding only while active applies the new lens at once; otherwise the flipped
                // value is just stored.
                if (scanner.active) scanner.bind();
                return;
            default:
                try {
                    // The settings intent targets this package through a package: URI. A failure
                    // to start it, such as no activity to handle it, is ignored.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.fromParts("package", scanner.act.getPackageName(), null));
                    scanner.act.startActivity(intent);
                } catch (Exception ignored) {
                }
                return;
        }
    }
}
