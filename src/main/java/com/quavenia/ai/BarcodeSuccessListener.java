/*
 * Turns the barcodes found by an ML Kit pass into a JSON array and emits it as the results of an
 * image event. Each entry carries raw, display, format and valueType.
 */
package com.quavenia.ai;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/// ML Kit Barcode Scanning: success callback.
public final class BarcodeSuccessListener implements OnSuccessListener {
    public final BarcodeScanTask task;

    public BarcodeSuccessListener(BarcodeScanTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Object result) {
        List<Barcode> codes = (List<Barcode>) result;
        JSONArray arr = new JSONArray();
        for (Barcode b : codes) {
            try {
                // raw falls back to the display value and then to an empty string, so neither text
                // field is null. For example, a code with no raw value and display ABC gives raw
                // ABC and display ABC. A barcode whose entry throws is skipped.
                arr.put(
                        new JSONObject()
                                .put("raw", b.getRawValue() != null
                                        ? b.getRawValue()
                                        : (b.getDisplayValue() == null ? "" : b.getDisplayValue()))
                                .put("display", b.getDisplayValue() != null ? b.getDisplayValue() : "")
                                .put("format", ScannerController.formatName(b.getFormat()))
                                .put("valueType", b.getValueType()));
            } catch (Exception ignored) {
            }
        }
        // An empty list still emits an image event, with an empty results array.
        task.scanner.emit(ScannerController.ev("image").put2("results", arr));
    }
}
