// Stand-in for ML Kit (com.google.mlkit), whose detectors cannot run under Robolectric: the members the app calls.
// Barcodes are decoded by ZXing (com.google.zxing:core).
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Makes barcode scanners. */
public final class BarcodeScanning {
    /** ML Kit's format bit of each ZXing format it shares. */
    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(Map.ofEntries(
            Map.entry(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128), Map.entry(BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39),
            Map.entry(BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93), Map.entry(BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR),
            Map.entry(BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX), Map.entry(BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13),
            Map.entry(BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8), Map.entry(BarcodeFormat.ITF, Barcode.FORMAT_ITF),
            Map.entry(BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE), Map.entry(BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A),
            Map.entry(BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E), Map.entry(BarcodeFormat.PDF_417, Barcode.FORMAT_PDF417),
            Map.entry(BarcodeFormat.AZTEC, Barcode.FORMAT_AZTEC)));

    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        List<BarcodeFormat> allowed = new ArrayList<>();
        for (Map.Entry<BarcodeFormat, Integer> f : FORMATS.entrySet())
            if (options.formats == Barcode.FORMAT_ALL_FORMATS || (options.formats & f.getValue()) != 0) allowed.add(f.getKey());
        hints.put(DecodeHintType.POSSIBLE_FORMATS, allowed);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        return new BarcodeScanner() {
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                return Tasks.call(worker, () -> decode(image, hints));
            }

            @Override
            public void close() {
                worker.shutdown();
            }
        };
    }

    /** Every barcode of the allowed formats in the picture; none: an empty list. */
    static List<Barcode> decode(InputImage image, Map<DecodeHintType, Object> hints) {
        BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                image.luma, image.width, image.height, 0, 0, image.width, image.height, false)));
        List<Barcode> found = new ArrayList<>();
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bits, hints);
        } catch (NotFoundException e) {
            return found;
        }
        for (Result r : results) {
            // The box is the smallest Rect around ZXing's result points, unlike ML Kit, whose box
            // covers the whole code. For a one-dimensional code, ZXing gives two points on one
            // scan row, so the box has no height. A result with no points gives a null box.
            Rect box = null;
            for (ResultPoint p : r.getResultPoints()) {
                if (p == null) continue;
                int x = Math.round(p.getX()), y = Math.round(p.getY());
                if (box == null) box = new Rect(x, y, x, y);
                else box.union(x, y);
            }
            ParsedResult parsed = ResultParser.parseResult(r);
            found.add(new Barcode(r.getText(), parsed.getDisplayResult(), rawBytes(r),
                    FORMATS.get(r.getBarcodeFormat()), valueType(parsed.getType()), box));
        }
        return found;
    }

    /** The bytes of the code's byte segments, else its text as UTF-8. */
    private static byte[] rawBytes(Result r) {
        Map<ResultMetadataType, Object> meta = r.getResultMetadata();
        Object segments = meta == null ? null : meta.get(ResultMetadataType.BYTE_SEGMENTS);
        if (segments == null) return r.getText().getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object s : (List<?>) segments) out.writeBytes((byte[]) s);
        return out.toByteArray();
    }

    /** ML Kit's value type from ZXing's reading of the text. */
    private static int valueType(ParsedResultType type) {
        switch (type) {
            case ADDRESSBOOK: return Barcode.TYPE_CONTACT_INFO;
            case EMAIL_ADDRESS: return Barcode.TYPE_EMAIL;
            case ISBN: return Barcode.TYPE_ISBN;
            case TEL: return Barcode.TYPE_PHONE;
            case PRODUCT: return Barcode.TYPE_PRODUCT;
            case SMS: return Barcode.TYPE_SMS;
            case URI: return Barcode.TYPE_URL;
            case WIFI: return Barcode.TYPE_WIFI;
            case GEO: return Barcode.TYPE_GEO;
            case CALENDAR: return Barcode.TYPE_CALENDAR_EVENT;
            // Any other ZXing type, such as VIN or plain TEXT, becomes TYPE_TEXT. Unlike ML Kit,
            // this stub never reports TYPE_UNKNOWN or TYPE_DRIVER_LICENSE.
            default: return Barcode.TYPE_TEXT;
        }
    }
}
