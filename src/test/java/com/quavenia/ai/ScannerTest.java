/*
 * Drives the live scanner through bridge calls and checks the events the page gets back and the
 * fields of ScannerController. Host.seen sets the picture that camera frames show before the
 * activity starts. open builds the activity with or without the camera feature and reads its
 * scanner by reflection, and startScan then starts a scan with beep and vibration off and waits
 * for started. After each test, stop clears the picture property and destroys the activity unless
 * the test already did.
 */
package com.quavenia.ai;

import static com.quavenia.ai.Host.await;
import static com.quavenia.ai.Host.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.core.ImageCaptureException;
import androidx.lifecycle.Lifecycle;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.zxing.BarcodeFormat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The live scanner's jobs, through the bridge and the stand-in camera, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Page.class})
public class ScannerTest {
    ActivityController<MainActivity> c;
    MainActivity a;
    ScannerController s;

    private void open(boolean camera) throws Exception {
        c = Host.start(camera);
        a = c.get();
        // The scanner field is private, so Host reads it by reflection.
        s = Host.scanner(a);
    }

    private JSONObject startScan() throws Exception {
        open(true);
        // Beep and vibration off, so a hit yields only the event.
        call(a, "scanStart('{\"beep\":false,\"vibrate\":false}')");
        return await("started");
    }

    private long count(String type) {
        // Counts every captured event of one type since the activity started.
        return Host.events().stream().filter(e -> type.equals(e.optString("type"))).count();
    }

    @After
    public void stop() {
        // The picture path is a system property and would outlive the test unless cleared.
        System.clearProperty("camera.picture");
        // The field is null when the test has already destroyed the activity.
        if (c != null) c.pause().stop().destroy();
    }

    @Test
    public void scanStartAppliesTheConfigAndStartsTheCamera() throws Exception {
        open(true);
        // vibrate is absent from this config, so it must stay on while beep is turned off.
        call(a, "scanStart('{\"beep\":false,\"facing\":\"front\",\"bg\":\"#102030\"}')");
        JSONObject e = await("started");
        assertEquals("front", e.getString("facing"));
        assertFalse(e.getBoolean("torch"));
        assertTrue(e.getBoolean("canFlip"));
        assertEquals("image_capture", e.getString("capture"));
        assertFalse(s.beep);
        assertTrue(s.vibrate);
        assertEquals(0xFF102030, s.pageBg);
        // A colour with an alpha part must be stored opaque, and back selects lensFacing 1,
        // CameraX's LENS_FACING_BACK.
        call(a, "scanStart('{\"bg\":\"#80102030\",\"facing\":\"back\"}')");
        Host.settle(0);
        assertEquals(0xFF102030, s.pageBg);
        assertEquals(1, s.lensFacing);
    }

    @Test
    public void scanStartWithoutACameraReportsNoCamera() throws Exception {
        open(false);
        // An empty config string still reaches the camera check.
        call(a, "scanStart(\"\")");
        assertEquals("no_camera", await("error").getString("code"));
        assertFalse(s.active);
    }

    @Test
    public void scanStartAsksForThePermissionAndFollowsTheAnswer() throws Exception {
        open(true);
        // The permission is taken away after start, so scanStart must ask for it.
        shadowOf(a.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        call(a, "scanStart(\"{}\")");
        JSONObject asking = await(e -> "requesting".equals(e.optString("state")));
        assertFalse(asking.getBoolean("rationale"));
        assertEquals(MainActivity.CAM_REQ, shadowOf(a).getLastRequestedPermission().requestCode);
        String[] perms = {Manifest.permission.CAMERA};
        // Granting must carry on into the start without a second scanStart.
        a.onRequestPermissionsResult(MainActivity.CAM_REQ, perms, new int[] {PackageManager.PERMISSION_GRANTED});
        await(e -> "granted".equals(e.optString("state")));
        await("started");
        // An empty result array, as when the request is cut short, must count as a permanent
        // denial.
        a.onRequestPermissionsResult(MainActivity.CAM_REQ, perms, new int[0]);
        assertTrue(await(e -> "denied".equals(e.optString("state"))).getBoolean("permanent"));
        assertFalse(s.active);
    }

    @Test
    public void liveBarcodesReachThePageOnceWhileInView() throws Exception {
        Host.seen(Host.code("https://example.org/q", BarcodeFormat.QR_CODE, 1280, 720));
        startScan();
        JSONObject hit = await("hit");
        assertEquals("https://example.org/q", hit.getString("raw"));
        assertEquals("QR_CODE", hit.getString("format"));
        assertEquals(Barcode.TYPE_URL, hit.getInt("valueType"));
        assertEquals("camera", hit.getString("source"));
        // bytesB64 carries the raw bytes of the code, here the same text as raw.
        assertEquals("https://example.org/q", new String(Base64.getDecoder().decode(hit.getString("bytesB64"))));
        // Another 1.5 s of frames showing the same code must not add a second hit.
        Host.settle(1500);
        assertEquals(1, count("hit"));
    }

    @Test
    public void liveOcrReadsTheTextInView() throws Exception {
        Host.seen(Host.words("SCAN ME", 1280, 720));
        open(true);
        // Straight after scanStart, as a page may call it: the start must not switch OCR back off.
        call(a, "scanStart('{\"beep\":false,\"vibrate\":false}')");
        call(a, "scanOcr(true)");
        assertEquals("SCAN ME", await("ocr").getString("text"));
    }

    @Test
    public void scanCaptureTakesAPhotoElseFallsBackToThePreview() throws Exception {
        BufferedImage seen = Host.code("https://example.org/m", BarcodeFormat.QR_CODE, 1280, 720);
        Host.seen(seen);
        open(true);
        call(a, "scanCapture()");
        // Before scanStart the camera is not running, so the photo event carries an error.
        assertEquals("Camera is not running.", await("photo").getString("error"));
        call(a, "scanStart('{\"facing\":\"front\"}')");
        await("started");
        call(a, "scanCapture()");
        // The front lens photo must be mirrored left to right.
        JSONObject photo = await(e -> "image_capture".equals(e.optString("via")));
        assertEquals(1280, photo.getInt("w"));
        assertShows(seen, photo, true);
        // Calling the capture failure handler directly forces the fallback to a preview frame,
        // reported with via preview and not mirrored.
        new FailureHandler(new CapturePhotoTask(s)).onError(new ImageCaptureException("busy"));
        JSONObject preview = await(e -> "preview".equals(e.optString("via")));
        assertEquals(720, preview.getInt("h"));
        assertShows(seen, preview, false);
    }

    /** The photo's JPEG shows the picture, left-right mirrored or not, but for blur at the edges. */
    private static void assertShows(BufferedImage seen, JSONObject photo, boolean mirrored) throws Exception {
        String url = photo.getString("dataUrl");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        // 23 is the length of the data:image/jpeg;base64, prefix.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(url.substring(23))));
        int off = 0, flipped = 0, n = 0;
        // Every 7th pixel in both directions, about 183 by 103 samples.
        for (int y = 0; y < 720; y += 7) for (int x = 0; x < 1280; x += 7, n++) {
            // Only the blue channel is read, split at 128, which is enough for a black and white
            // picture.
            boolean dark = (img.getRGB(x, y) & 0xFF) < 128;
            // mirrored picks which column of the source is expected; flipped counts against the
            // other one.
            if (dark != (seen.getRGB(mirrored ? 1279 - x : x, y) & 0xFF) < 128) off++;
            if (dark != (seen.getRGB(mirrored ? x : 1279 - x, y) & 0xFF) < 128) flipped++;
        }
        // Under 2% may differ from the expected side, and over 5% must differ from the other side,
        // so the two orientations are told apart.
        assertTrue(off + " of " + n + " differ", off < n / 50);
        assertTrue(flipped + " of " + n + " differ from the other side", flipped > n / 20);
    }

    @Test
    public void scanTorchSwitchesTheBackLensTorchOnly() throws Exception {
        startScan();
        call(a, "scanTorch(true)");
        JSONObject on = await("torch");
        // On the back lens the torch must be both on and available.
        assertTrue(on.getBoolean("on") && on.getBoolean("available"));
        assertTrue(s.torchOn);
        // Flipping to the front lens must turn the torch off.
        call(a, "scanFlip()");
        await(e -> "front".equals(e.optString("facing")));
        assertFalse(s.torchOn);
        call(a, "scanTorch(true)");
        Host.settle(0);
        // The last event answers the second scanTorch: on the front lens it is neither on nor
        // available.
        JSONObject front = Host.events().get(Host.events().size() - 1);
        assertFalse(front.getBoolean("on") || front.getBoolean("available"));
    }

    @Test
    public void scanFlipRebindsTheOtherLens() throws Exception {
        open(true);
        // Flipping before any start only changes the lens to 0, CameraX's LENS_FACING_FRONT, and
        // starts nothing.
        call(a, "scanFlip()");
        Host.settle(0);
        assertEquals(0, s.lensFacing);
        assertEquals(0, count("started"));
        // The next start uses the flipped lens.
        call(a, "scanStart(\"{}\")");
        assertEquals("front", await("started").getString("facing"));
        call(a, "scanFlip()");
        assertEquals("back", await(e -> "back".equals(e.optString("facing"))).getString("facing"));
    }

    @Test
    public void scanFocusMetersAtTheTapAndShowsTheRing() throws Exception {
        startScan();
        // A 300 by 400 rect at ratio 1 with the band covering all of it.
        call(a, "scanRect(0, 0, 300, 400, 0, 400, 1, true)");
        Host.settle(100);
        // The preview takes the rect's width in device pixels.
        assertEquals(300, s.preview.getWidth());
        // Tap fractions scale by the preview size: 0.5 of 300 is 150 and 0.25 of 400 is 100.
        call(a, "scanFocus(0.5, 0.25)");
        Host.settle(0);
        assertEquals(150f, s.overlay.focusX, 0.01);
        assertEquals(100f, s.overlay.focusY, 0.01);
        // The ring is drawn nearly opaque straight after the tap.
        assertTrue(s.overlay.ringAlpha > 0.5f);
    }

    @Test
    public void scanPauseDropsFramesAndTintsTheOverlay() throws Exception {
        Host.seen(Host.code("paused", BarcodeFormat.QR_CODE, 1280, 720));
        open(true);
        // A pause set before the start must carry into the new session.
        call(a, "scanPause(true)");
        call(a, "scanStart(\"{}\")");
        await("started");
        assertTrue(s.overlay.tinted);
        // 1.5 s of frames showing a code must give no hit while paused.
        Host.settle(1500);
        assertEquals(0, count("hit"));
        call(a, "scanPause(false)");
        // Unpausing lets the same picture give a hit.
        await("hit");
        assertFalse(s.overlay.tinted);
    }

    @Test
    public void scanRectPlacesAndClipsThePreviewFrame() throws Exception {
        startScan();
        // Child 0 of the WebView's parent is the preview frame, placed beneath the page.
        View frame = ((ViewGroup) a.webView().getParent()).getChildAt(0);
        // Arguments are x, y, w, h, clipTop, clipBottom, dpr and visible in CSS px; at dpr 2 the
        // frame is 200 by 100 px placed at (20, 40).
        call(a, "scanRect(10, 20, 100, 50, 30, 60, 2, true)");
        Host.settle(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        assertEquals(200, lp.width);
        assertEquals(100, lp.height);
        assertEquals(20f, frame.getTranslationX(), 0);
        assertEquals(40f, frame.getTranslationY(), 0);
        // The band 30..60 CSS px is 60..120 px on screen; minus the frame's top of 40 that gives
        // rows 20..80.
        assertEquals(new Rect(0, 20, 200, 80), frame.getClipBounds());
        assertEquals(View.VISIBLE, frame.getVisibility());
        // A band that covers the whole frame needs no clip, so the bounds are null.
        call(a, "scanRect(10, 20, 100, 50, 0, 900, 2, true)");
        Host.settle(0);
        assertNull(frame.getClipBounds());
        // With the band starting at 67 CSS px only 3 of the rect's 50 CSS rows (20..70) remain,
        // and the frame must be hidden.
        call(a, "scanRect(10, 20, 100, 50, 67, 900, 2, true)");
        Host.settle(0);
        assertEquals(View.INVISIBLE, frame.getVisibility());
        // visible false hides the frame whatever the band.
        call(a, "scanRect(10, 20, 100, 50, 0, 900, 2, false)");
        Host.settle(0);
        assertEquals(View.INVISIBLE, frame.getVisibility());
    }

    @Test
    public void scanStopReleasesTheCamera() throws Exception {
        startScan();
        call(a, "scanStop()");
        await("stopped");
        // Stop must drop the camera and preview and remove the frame, leaving the WebView as the
        // only child.
        assertNull(s.camera);
        assertNull(s.preview);
        assertEquals(1, ((ViewGroup) a.webView().getParent()).getChildCount());
        // The scanner's lifecycle must fall back to CREATED, not DESTROYED.
        assertEquals(Lifecycle.State.CREATED, s.getLifecycle().getCurrentState());
    }

    @Test
    public void hostPauseResumeAndDestroyFollowTheActivity() throws Exception {
        startScan();
        c.pause();
        // Going to the background reports paused with reason background and releases the camera.
        assertEquals("background", await("paused").getString("reason"));
        assertNull(s.camera);
        c.resume();
        await("resumed");
        Host.settle(0);
        // Resume starts the camera again, giving the second started event.
        assertEquals(2, count("started"));
        c.pause().stop().destroy();
        // Nulled so stop() does not destroy the activity a second time.
        c = null;
        assertEquals(Lifecycle.State.DESTROYED, s.getLifecycle().getCurrentState());
        // Destroying the activity must also shut down the network executor.
        assertTrue(s.netExec.isShutdown());
    }

    @Test
    public void handleHitsDropsRepeatsHitsOffTheRectAndPausedFrames() throws Exception {
        open(false);
        // In the 200 by 100 frame this box spans x 0..40, left of the visible 50..150.
        Barcode off = new Barcode("off", null, null, Barcode.FORMAT_EAN_13, Barcode.TYPE_PRODUCT, new Rect(0, 40, 40, 60));
        // Spans x 80..120, inside the visible part; its first argument is null, yet the hit's raw
        // must read shown.
        Barcode on = new Barcode(null, "shown", null, Barcode.FORMAT_EAN_13, Barcode.TYPE_PRODUCT, new Rect(80, 40, 120, 60));
        // A 200x100 frame under a square rect: the visible part is x 50..150.
        s.handleHits(List.of(off, on), 200, 100);
        // The same code again is a repeat and must add no hit.
        s.handleHits(List.of(on), 200, 100);
        Host.settle(0);
        assertEquals(1, count("hit"));
        assertEquals("shown", Host.events().get(0).getString("raw"));
        // A paused scanner must drop even a code it has not seen before.
        s.paused = true;
        s.handleHits(List.of(new Barcode("new", null, null, 0, 0, null)), 200, 100);
        Host.settle(0);
        assertEquals(1, count("hit"));
    }
}
