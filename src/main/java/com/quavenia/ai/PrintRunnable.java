/*
 * Asks the system print service to print the activity's WebView content through its print document
 * adapter. A4 is requested as the media size, and the same name is used for the print job and the
 * adapter.
 */
package com.quavenia.ai;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;

/// Opens the system print dialog for the WebView page on A4 paper.
public final class PrintRunnable implements Runnable {
    public final MainActivity.Bridge bridge;

    public PrintRunnable(MainActivity.Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void run() {
        // The WebView must be used on the main thread, so this runnable is meant to be posted
        // there.
        PrintManager pm = (PrintManager) bridge.activity.getSystemService(Context.PRINT_SERVICE);
        pm.print(
                "Lumenpage document",
                bridge.activity.web.createPrintDocumentAdapter("Lumenpage document"),
                new PrintAttributes.Builder()
                        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .build()
        );
    }
}
