// Stand-in for ML Kit (com.google.mlkit), whose detectors cannot run under Robolectric: the members the app calls.
package com.google.mlkit.vision.barcode;

/** The barcode formats a scanner looks for (ML Kit's FORMAT_* bits; 0 for all). */
public class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int f : moreFormats) formats |= f;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
