/*
 * Tests still-image decoding through the bridge and the static ScannerController helpers behind
 * it. scanImage and scanOcrImage are called straight on the bridge, and their replies are read
 * back as image or ocrImage events from the captured scripts. textIn and decodeB64 are called
 * directly with hand-built inputs. Test pictures are drawn in memory by Host and sent as PNG data
 * URLs or plain Base64.
 */
package com.quavenia.ai;

import static com.quavenia.ai.Host.await;
import static com.quavenia.ai.Host.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.text.Text;
import com.google.zxing.BarcodeFormat;

import java.awt.image.BufferedImage;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Still-image barcodes and text through the bridge, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class})
public class MlTest {
    /** Base64 of bytes that are no picture. */
    static final String NO_PICTURE = Base64.getEncoder().encodeToString("no picture".getBytes());
    // A fresh activity per test, with the camera feature off.
    ActivityController<MainActivity> c;

    @Before
    public void start() {
        c = Host.start(false);
    }

    @After
    public void stop() {
        c.pause().stop().destroy();
    }

    private JSONObject scanImage(String dataUrl) {
        // Clears the captured scripts so await returns this call's image event and not an earlier
        // one.
        Host.Page.scripts.clear();
        bridge(c.get()).scanImage(dataUrl);
        return await("image");
    }

    @Test
    public void scanImageFindsQrAnd1dCodes() throws Exception {
        JSONArray qr = scanImage(Host.dataUrl(Host.code("WIFI:S:Home;T:WPA;P:pw;;", BarcodeFormat.QR_CODE, 300, 300)))
                .getJSONArray("results");
        // The QR must come back as one result with its raw text, format name and Wi-Fi value type.
        assertEquals(1, qr.length());
        assertEquals("WIFI:S:Home;T:WPA;P:pw;;", qr.getJSONObject(0).getString("raw"));
        assertEquals("QR_CODE", qr.getJSONObject(0).getString("format"));
        assertEquals(Barcode.TYPE_WIFI, qr.getJSONObject(0).getInt("valueType"));
        JSONObject code128 = scanImage(Host.dataUrl(Host.code("AB-123", BarcodeFormat.CODE_128, 400, 120)))
                .getJSONArray("results").getJSONObject(0);
        assertEquals("AB-123", code128.getString("raw"));
        assertEquals("CODE_128", code128.getString("format"));
        assertEquals(Barcode.TYPE_TEXT, code128.getInt("valueType"));
        // A picture with only words gives an empty results array, not an error.
        assertEquals(0, scanImage(Host.dataUrl(Host.words("no code", 400, 200))).getJSONArray("results").length());
        // A lone A is not valid Base64; bytes that decode but form no picture give the read error
        // instead.
        assertEquals("bad base-64", scanImage("data:image/png;base64,A").getString("error"));
        assertEquals("Could not read this image.", scanImage(NO_PICTURE).getString("error"));
    }

    @Test
    public void scanOcrImageReadsTheWordsForItsId() throws Exception {
        // The reply carries the caller's id so the page can match replies to requests.
        bridge(c.get()).scanOcrImage(Host.dataUrl(Host.words("Hello World", 800, 200)), "r1");
        JSONObject e = await("ocrImage");
        assertEquals("r1", e.getString("id"));
        assertEquals("Hello World", e.getString("text"));
        Host.Page.scripts.clear();
        bridge(c.get()).scanOcrImage("A", "r2");
        // Matched by id so an event for another id cannot answer.
        assertEquals("bad base-64", await(x -> "r2".equals(x.optString("id"))).getString("error"));
        bridge(c.get()).scanOcrImage(NO_PICTURE, "r3");
        assertEquals("Could not read this image.", await(x -> "r3".equals(x.optString("id"))).getString("error"));
    }

    @Test
    public void textInKeepsLinesWhoseCentreIsInTheRect() {
        // One line inside the rect, one outside it and one with no box.
        Text t = new Text(List.of(new Text.TextBlock(List.of(
                new Text.Line("in", new Rect(10, 10, 30, 20)),
                new Text.Line("out", new Rect(200, 10, 260, 20)),
                new Text.Line("unplaced", null)))));
        // The out line's centre (230, 15) lies past 100, while the in line's (20, 15) lies inside;
        // a line with no box is kept.
        assertEquals("in\nunplaced", ScannerController.textIn(t, new int[] {0, 0, 100, 100}));
        // A null rect keeps every line, joined in order with newlines.
        assertEquals("in\nout\nunplaced", ScannerController.textIn(t, null));
        // No blocks gives an empty string.
        assertEquals("", ScannerController.textIn(new Text(List.of()), null));
    }

    @Test
    public void decodeB64TakesDataUrlsOrPlainBase64AndSubsamplesLargePictures() throws Exception {
        // 5000 px wide so subsampling shows, and only 8 rows high to keep the PNG small.
        BufferedImage wide = new BufferedImage(5000, 8, BufferedImage.TYPE_INT_RGB);
        String b64 = Base64.getEncoder().encodeToString(Host.png(wide));
        // With a limit of 2400 the width is divided by 4, giving 1250, since halving to 2500 would
        // still exceed it.
        Bitmap fromUrl = ScannerController.decodeB64("data:image/png;base64," + b64, 2400);
        assertEquals(1250, fromUrl.getWidth());
        // Plain Base64 without the data prefix also decodes, and a limit equal to the width leaves
        // the picture whole.
        assertEquals(5000, ScannerController.decodeB64(b64, 5000).getWidth());
    }
}
