// Stand-in for ML Kit (com.google.mlkit), whose detectors cannot run under Robolectric: the members the app calls.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

/** One barcode found in a picture. */
public class Barcode {
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    /**
     * ML Kit also defines TYPE_UNKNOWN (0) and TYPE_DRIVER_LICENSE (12), which this stub lacks.
     * The values here match ML Kit's.
     */
    public static final int TYPE_CONTACT_INFO = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_ISBN = 3;
    public static final int TYPE_PHONE = 4;
    public static final int TYPE_PRODUCT = 5;
    public static final int TYPE_SMS = 6;
    public static final int TYPE_TEXT = 7;
    public static final int TYPE_URL = 8;
    public static final int TYPE_WIFI = 9;
    public static final int TYPE_GEO = 10;
    public static final int TYPE_CALENDAR_EVENT = 11;

    private final String rawValue, displayValue;
    private final byte[] rawBytes;
    private final int format, valueType;
    private final Rect boundingBox;

    public Barcode(String rawValue, String displayValue, byte[] rawBytes, int format, int valueType, Rect boundingBox) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.rawBytes = rawBytes;
        this.format = format;
        this.valueType = valueType;
        this.boundingBox = boundingBox;
    }

    public String getRawValue() { return rawValue; }

    public String getDisplayValue() { return displayValue; }

    public byte[] getRawBytes() { return rawBytes; }

    public int getFormat() { return format; }

    public int getValueType() { return valueType; }

    public Rect getBoundingBox() { return boundingBox; }
}
