/*
 * Runs a camera barcode and text scanner whose native preview sits under a WebView page. The page
 * drives it through the public methods, which post work to the main-thread handler or to the
 * background pool. openCamera builds the views and the barcode client, then waits for the camera
 * provider; bind attaches preview, analysis and still-capture use cases to this object's own
 * lifecycle. Each analysis frame goes through analyzeFrame to ML Kit, whose listeners feed
 * handleHits or OCR. Every result reaches the page through emit as a JavaScript call. The flags
 * active, hostResumed, paused and busy gate each of these steps.
 */
package com.quavenia.ai;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.Image;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Size;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.camera.view.PreviewView.ImplementationMode;
import androidx.camera.view.PreviewView.ScaleType;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import platform.VibrationHelper;

import org.json.JSONObject;

/**
 * CameraX + ML Kit scanner shown as a native preview under the WebView.
 * The camera is only bound while the session is active and the host is resumed.
 */
class ScannerController implements LifecycleOwner {
    /**
     * Target of every emit call; its background is made transparent while the preview is shown and
     * restored to pageBg on release.
     */
    final WebView web;

    /**
     * Private lifecycle handed to bindToLifecycle: RESUMED while bound, CREATED after pause or
     * release, DESTROYED on host destroy, whatever state the activity is in.
     */
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    final MainActivity act;
    private final FrameLayout root;
    /**
     * Public entry points post here, so view and session state change only on the UI thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /** Image analysis thread. */
    private final ExecutorService analysisExec = Executors.newSingleThreadExecutor();
    /** Background work: image decoding, photo encoding and HTTP requests. */
    final ExecutorService netExec = Executors.newFixedThreadPool(3);
    /** ML Kit clients, created lazily and closed in onHostDestroy. */
    BarcodeScanner ml;
    private TextRecognizer textRecognizer;

    // View state (UI thread only).
    private FrameLayout frame;
    PreviewView preview;
    ScanOverlay overlay;
    private ToneGenerator tone;
    /**
     * Limits ocrError to one event until setOcr(true) clears it.
     */
    private boolean ocrErrSent = false;
    /**
     * Colour put back on root and web when the preview is removed.
     */
    int pageBg = Color.WHITE;

    // `active` is the requested session state; `hostResumed` follows the
    // host's resume/pause; `paused` makes the analysis thread drop frames.
    boolean active = false;
    private boolean hostResumed = true;
    /**
     * Volatile because the analysis thread reads it.
     */
    volatile boolean paused = false;

    // Camera state.
    ProcessCameraProvider provider;
    ImageCapture capture;
    Camera camera;
    volatile boolean ocrOn = false;
    volatile long lastOcr = 0;
    static final long OCR_MS = 700;
    /** One frame in flight at a time. */
    volatile boolean busy = false;
    /**
     * Duplicate suppression state for handleHits: a value equal to lastValue within DUP_MS of the
     * last sighting is dropped.
     */
    private String lastValue = null;
    private long lastTime = 0;
    private static final long DUP_MS = 1200;
    boolean permissionAsked = false;
    boolean torchOn = false;

    // Scan feedback and lens settings.
    boolean beep = true, vibrate = true;
    /**
     * Passed straight to requireLensFacing, matching CameraX's LENS_FACING_BACK (1) and
     * LENS_FACING_FRONT (0).
     */
    int lensFacing = 1; // 1 = back, 0 = front

    // Rect state from the page.
    float rx, ry, rw, rh, rcTop, rcBottom, rdpr = 1f;
    boolean rVisible = false;

    public ScannerController(MainActivity act, FrameLayout root, WebView web) {
        this.act = act;
        this.root = root;
        this.web = web;
        // Starting at CREATED lets bind move straight to RESUMED.
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
    }

    @Override public Lifecycle getLifecycle() { return lifecycle; }

    @SuppressLint("UnsafeOptInUsageError")
    final void analyzeFrame(ImageProxy proxy) {
        if (paused || busy || ml == null) { proxy.close(); return; }
        Image media = proxy.getImage();
        if (media == null) { proxy.close(); return; }
        int rotation = proxy.getImageInfo().getRotationDegrees();
        boolean upright = rotation % 180 == 0;
        // Frame size in the upright orientation the detector reports in.
        int w = upright ? proxy.getWidth() : proxy.getHeight();
        int h = upright ? proxy.getHeight() : proxy.getWidth();
        // Set before the async call so later frames are dropped while this one is in flight.
        busy = true;
        InputImage input = InputImage.fromMediaImage(media, rotation);
        Task task = ml.process(input);
        HitsListener onHits = new HitsListener(this, w, h);
        // Hits are handled on the main thread; the completion listener is given the proxy so the
        // frame stays open until detection finishes.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onHits);
        task.addOnCompleteListener(new OcrCompleteListener(this, input, proxy, w, h));
    }

    /**
     * Silently does nothing unless a session is active, the host is resumed and both the provider
     * and the preview exist. unbindAll first, so flips and re-binds never stack use cases.
     */
    final void bind() {
        boolean canFlip = false;
        if (!active || !hostResumed) return;
        ProcessCameraProvider provider = this.provider;
        if (provider == null || preview == null) return;
        provider.unbindAll();
        int facing = this.lensFacing;
        CameraSelector selector = new CameraSelector.Builder().requireLensFacing(facing).build();
        try {
            // hasCamera can throw; the exception is ignored and the requested selector is kept.
            if (!this.provider.hasCamera(selector)) {
                // Requested lens missing: fall back to the other one.
                this.lensFacing = this.lensFacing == 1 ? 0 : 1;
                int otherFacing = this.lensFacing;
                CameraSelector other = new CameraSelector.Builder().requireLensFacing(otherFacing).build();
                selector = other;
            }
        } catch (Exception ignored) {}
        AspectRatioStrategy aspect = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
        ResolutionStrategy previewStrategy = new ResolutionStrategy(new Size(1280, 720), 1);
        ResolutionSelector previewRes = new ResolutionSelector.Builder()
                .setAspectRatioStrategy(aspect).setResolutionStrategy(previewStrategy).build();
        Preview previewCase = new Preview.Builder().setResolutionSelector(previewRes).build();
        previewCase.setSurfaceProvider(preview.getSurfaceProvider());
        // Analysis shares the preview's resolution selector, so its frame aspect matches what the
        // preview shows; visibleRegion relies on this.
        ImageAnalysis analysis = new ImageAnalysis.Builder().setResolutionSelector(previewRes)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        FailureHandler analyzer = new FailureHandler(this);
        analysis.setAnalyzer(analysisExec, analyzer);
        ResolutionStrategy captureStrategy = new ResolutionStrategy(new Size(1920, 1440), 3);
        ResolutionSelector captureRes = new ResolutionSelector.Builder()
                .setAspectRatioStrategy(aspect).setResolutionStrategy(captureStrategy).build();
        ImageCapture imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).setResolutionSelector(captureRes).build();
        try {
            // Moved to RESUMED before binding so the use cases start as soon as they are bound.
            lifecycle.setCurrentState(Lifecycle.State.RESUMED);
            try {
                camera = this.provider.bindToLifecycle(this, selector, previewCase, analysis, imageCapture);
                capture = imageCapture;
            } catch (Exception e) {
                // Some devices cannot bind all three use cases; retry without still capture.
                this.provider.unbindAll();
                capture = null;
                camera = this.provider.bindToLifecycle(this, selector, previewCase, analysis);
            }
            // A freshly bound camera starts with the torch off.
            torchOn = false;
            boolean hasFlashUnit = camera.getCameraInfo().hasFlashUnit();
            try {
                if (this.provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
                        && this.provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                    canFlip = true;
                }
            } catch (Exception ignored) {}
            emit(ev("started").put2("torch", hasFlashUnit).put2("canFlip", canFlip)
                    .put2("capture", capture != null ? "image_capture" : "preview")
                    .put2("facing", this.lensFacing == 0 ? "front" : "back"));
        } catch (Exception e) {
            // On bind failure the lifecycle stays RESUMED and only an error event is sent.
            emit(ev("error").put2("code", "camera_bind").put2("message", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Idempotent: builds the preview container once per session. It goes in at index 0 of root,
     * beneath the WebView, which turns transparent so the preview shows through. It starts 1x1 and
     * invisible until applyRect sizes, places and clips it. COMPATIBLE mode uses a TextureView,
     * which can be translated and clipped like an ordinary view.
     */
    private void ensureViews() {
        if (frame != null) return;
        frame = new FrameLayout(act);
        frame.setClickable(false);
        frame.setFocusable(false);
        frame.setBackgroundColor(0xFF0F1E3D);
        frame.setOutlineProvider(new FrameOutline(this));
        frame.setClipToOutline(true);
        preview = new PreviewView(act);
        preview.setImplementationMode(ImplementationMode.COMPATIBLE);
        preview.setScaleType(ScaleType.FILL_CENTER);
        preview.setClickable(false);
        frame.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ScanOverlay scanOverlay = new ScanOverlay(act);
        overlay = scanOverlay;
        // The overlay's tint reflects the paused state as it is when the views are built.
        scanOverlay.tinted = paused;
        scanOverlay.invalidate();
        frame.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        frame.setVisibility(View.INVISIBLE);
        root.setBackgroundColor(pageBg);
        root.addView(frame, 0, new FrameLayout.LayoutParams(1, 1));
        web.setBackgroundColor(Color.TRANSPARENT);
        applyRect();
    }

    /**
     * Same guards as bind. The barcode client is created once, for every format, and kept across
     * sessions until onHostDestroy.
     */
    final void openCamera() {
        if (!active || !hostResumed) return;
        ensureViews();
        if (ml == null) {
            ml = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build());
        }
        MainActivity act = this.act;
        // Shared camera provider: its initialisation starts once, then bind when ready.
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(act);
        // The listener runs on the main executor, so provider setup and binding stay on the UI
        // thread.
        future.addListener(new CameraInitTask(this, future), ContextCompat.getMainExecutor(this.act));
    }

    /**
     * Ends a session but keeps the ML clients, tone and executors for the next one. The views are
     * removed and nulled, so the next ensureViews rebuilds them. The lifecycle drops to CREATED
     * only when it is at least CREATED, so a DESTROYED registry is left alone.
     */
    final void release() {
        torchOn = false;
        ocrOn = false;
        capture = null;
        web.setBackgroundColor(pageBg);
        root.setBackgroundColor(pageBg);
        ProcessCameraProvider provider = this.provider;
        if (provider != null) provider.unbindAll();
        camera = null;
        if (lifecycle.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            lifecycle.setCurrentState(Lifecycle.State.CREATED);
        }
        FrameLayout frame = this.frame;
        if (frame != null) {
            root.removeView(frame);
            this.frame = null;
            preview = null;
            overlay = null;
        }
    }

    /**
     * The visible region is worked out from the frame size before OCR starts. If the client or
     * process call throws, no listener will run, so this method clears busy and closes the proxy
     * itself.
     */
    final void runOcr(InputImage image, ImageProxy proxy, int w, int h) {
        int[] vis = visibleRegion(w, h);
        try {
            Task task = textClient().process(image);
            TextSuccessListener onText = new TextSuccessListener(this, vis);
            Executor mainThread = TaskExecutors.MAIN_THREAD;
            task.addOnSuccessListener(mainThread, onText);
            task.addOnFailureListener(mainThread, new FailureHandler(this));
            task.addOnCompleteListener(new TextCompleteListener(this, proxy));
        } catch (Throwable t) {
            ocrError(t);
            busy = false;
            proxy.close();
        }
    }

    /**
     * Order matters: release unbinds the camera first, then the lifecycle is destroyed, then the
     * executors stop taking new work and the native clients and tone are freed. Calls that reach
     * netExec after this are rejected by the executor.
     */
    public void onHostDestroy() {
        active = false;
        release();
        if (lifecycle.getCurrentState() != Lifecycle.State.INITIALIZED) {
            lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        }
        analysisExec.shutdown();
        netExec.shutdown();
        BarcodeScanner ml = this.ml;
        if (ml != null) ml.close();
        TextRecognizer ocr = this.textRecognizer;
        if (ocr != null) ocr.close();
        ToneGenerator tone = this.tone;
        if (tone != null) tone.release();
    }

    /**
     * Unbinds only during an active session with a provider. active stays set, so onHostResume can
     * reopen the camera and send resumed.
     */
    public void onHostPause() {
        hostResumed = false;
        if (!active) return;
        ProcessCameraProvider provider = this.provider;
        if (provider != null) {
            torchOn = false;
            provider.unbindAll();
            camera = null;
            lifecycle.setCurrentState(Lifecycle.State.CREATED);
            emit(ev("paused").put2("reason", "background"));
        }
    }

    public void wifi(final String credsJson) { main.post(new WifiConnectTask(this, credsJson)); }

    public void openUri(final String uri) { main.post(new OpenUriTask(this, uri)); }

    static final java.util.Set<String> HTTP_HOSTS = new java.util.HashSet<>(java.util.Arrays.asList(
            "world.openfoodfacts.org", "world.openbeautyfacts.org",
            "world.openproductsfacts.org", "world.openpetfoodfacts.org",
            "prices.openfoodfacts.org"));

    static final java.util.Set<String> OPEN_SCHEMES = new java.util.HashSet<>(java.util.Arrays.asList(
            "http", "https", "upi", "tel", "sms", "smsto", "mailto", "geo"));

    /**
     * Every event object starts with its type field.
     */
    static JsonEvent ev(String t) { return new JsonEvent().put2("type", t); }

    /**
     * Sizes, places and clips the preview so it matches the page's rect. Example: rw=200, rh=150,
     * rdpr=2.5 gives 500x375 px. With ry=100, rcTop=140, rcBottom=300, t=round(40*2.5)=100 and
     * b=min(375, 500)=375, so the clip is Rect(0,100,500,375). A band under 8 px, or a hidden
     * rect, hides the frame. A full band clears the clip.
     */
    final void applyRect() {
        if (frame == null) return;
        // Math.max keeps the size at least 1 px, even when the rect has collapsed to zero.
        int w = Math.max(1, Math.round(rw * rdpr));
        int h = Math.max(1, Math.round(rh * rdpr));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) frame.getLayoutParams();
        // Layout is requested only when the size changes, and the outline is refreshed so the
        // rounded clip follows the new size.
        if (lp.width != w || lp.height != h) {
            lp.width = w; lp.height = h; frame.setLayoutParams(lp);
            frame.invalidateOutline();
        }
        float[] off = webOffset();
        frame.setTranslationX(off[0] + rx * rdpr);
        frame.setTranslationY(off[1] + ry * rdpr);
        // Clip the preview to the visible rcTop→rcBottom band of the rect.
        int t = Math.max(0, Math.round((rcTop - ry) * rdpr));
        int b = Math.min(h, Math.round((rcBottom - ry) * rdpr));
        if (!rVisible || (b - t) < 8) { frame.setVisibility(View.INVISIBLE); }
        else {
            frame.setClipBounds(t <= 0 && b >= h ? null : new Rect(0, t, w, b));
            frame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decode a data URL (`data:image/<x>;base64,<b64>`) or plain base64 to a
     * Bitmap, subsampled by powers of two until the longest side is at most maxEdge.
     */
    static Bitmap decodeB64(String dataUrl, int maxEdge) {
        // A null input decodes as empty. Only a string starting with "data:" and holding a comma
        // has its prefix stripped.
        if (dataUrl == null) dataUrl = "";
        int comma = dataUrl.indexOf(',');
        String b64 = dataUrl.startsWith("data:") && comma > 0 ? dataUrl.substring(comma + 1) : dataUrl;
        // Base64.decode throws IllegalArgumentException on malformed input. An undecodable image
        // leaves the bounds negative, so scale stays 1 and the final decode returns null.
        byte[] raw = Base64.decode(b64, Base64.DEFAULT);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
        int scale = 1;
        while (Math.max(o.outWidth, o.outHeight) / scale > maxEdge) scale *= 2;
        BitmapFactory.Options s = new BitmapFactory.Options();
        s.inSampleSize = scale;
        return BitmapFactory.decodeByteArray(raw, 0, raw.length, s);
    }

    final void emit(JSONObject msg) {
        // The JSON text is spliced in as a JavaScript object literal; the && guard skips the call
        // when the page has no bridge.
        String js = "window.OVScanBridge&&OVScanBridge.onNative(" + msg.toString() + ")";
        // Posted, so emit may be called from any thread.
        main.post(new ScriptTask(2, this, js));
    }

    /** Downscales/orients a snapped frame to at most 1600px, ships dataUrl to page. */
    final void emitPhoto(Bitmap src, int rot, String via) {
        try {
            // s is capped at 1, so images are never enlarged. Example: 4000x3000 gives s=0.4, then
            // 1600x1200, and after a 90-degree rotation the output is 1200x1600.
            int maxEdge = 1600; float s = Math.min(1f, maxEdge / (float) Math.max(src.getWidth(), src.getHeight()));
            Matrix m = new Matrix();
            if (s < 1f) m.postScale(s, s);
            if (rot != 0) m.postRotate(rot);
            // Mirror front-lens stills from image capture.
            if (lensFacing == 0 && "image_capture".equals(via))
                m.postScale(-1f, 1f);
            Bitmap out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            out.compress(Bitmap.CompressFormat.JPEG, 85, bo);
            // NO_WRAP keeps the data URL on one line without newlines.
            String url = "data:image/jpeg;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
            emit(ev("photo").put2("dataUrl", url).put2("w", out.getWidth()).put2("h", out.getHeight()).put2("via", via));
        } catch (Throwable t) { emit(ev("photo").put2("error", String.valueOf(t.getMessage()))); }
    }

    /**
     * Vibration and beep are controlled separately by their flags. The ToneGenerator is created
     * once and reused until destroy. Exceptions are swallowed, so feedback never stops hit
     * delivery.
     */
    final void feedback() {
        try {
            if (vibrate) {
                Vibrator v = (Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE);
                if (v != null && v.hasVibrator()) {
                    if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationHelper.createEffect());
                    else v.vibrate(45);
                }
            }
            if (beep) {
                if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 120);
            }
        } catch (Exception ignored) {}
    }

    public static String formatName(int f) {
        // ML Kit format id → name reported to the page.
        switch (f) {
            case Barcode.FORMAT_QR_CODE:     return "QR_CODE";
            case Barcode.FORMAT_DATA_MATRIX: return "DATA_MATRIX";
            case Barcode.FORMAT_AZTEC:       return "AZTEC";
            case Barcode.FORMAT_PDF417:      return "PDF417";
            case Barcode.FORMAT_EAN_13:      return "EAN_13";
            case Barcode.FORMAT_EAN_8:       return "EAN_8";
            case Barcode.FORMAT_UPC_A:       return "UPC_A";
            case Barcode.FORMAT_UPC_E:       return "UPC_E";
            case Barcode.FORMAT_CODE_128:    return "CODE_128";
            case Barcode.FORMAT_CODE_39:     return "CODE_39";
            case Barcode.FORMAT_CODE_93:     return "CODE_93";
            case Barcode.FORMAT_CODABAR:     return "CODABAR";
            case Barcode.FORMAT_ITF:         return "ITF";
            // Any id not listed, including ML Kit's unknown format, reports UNKNOWN.
            default:                         return "UNKNOWN";
        }
    }

    /**
     * Runs on the main thread as the success listener. Only hits whose box centre falls inside the
     * visible region, bounds inclusive, are kept; hits with no bounding box always pass.
     */
    final void handleHits(List<Barcode> hits, int w, int h) {
        if (hits == null || hits.isEmpty() || paused) return;
        int[] vis = visibleRegion(w, h);
        // First hit with a value whose centre (if known) lies inside the visible rect.
        Barcode b = null;
        for (Barcode hit : hits) {
            Rect box = hit.getBoundingBox();
            if (box != null) {
                int cx = box.centerX(), cy = box.centerY();
                if (cx < vis[0] || cx > vis[0] + vis[2] || cy < vis[1] || cy > vis[1] + vis[3]) continue;
            }
            if (hit.getRawValue() != null || hit.getDisplayValue() != null || hit.getRawBytes() != null) { b = hit; break; }
        }
        if (b == null) return;
        // Raw value first, then display value; a hit holding only raw bytes gets an empty string
        // and is sent via bytesB64.
        String val = b.getRawValue() != null ? b.getRawValue() : (b.getDisplayValue() != null ? b.getDisplayValue() : "");
        long now = System.currentTimeMillis();
        // A repeat refreshes lastTime. A value first seen at 0 ms and seen again at 1000 and 2100
        // ms is emitted once, because each gap is under 1200 ms. It emits again only after 1200 ms
        // unseen or after a different value.
        if (val.equals(lastValue) && now - lastTime < DUP_MS) { lastTime = now; return; }
        lastValue = val; lastTime = now;
        JsonEvent ev = ev("hit").put2("raw", val)
                .put2("display", b.getDisplayValue() != null ? b.getDisplayValue() : "")
                .put2("format", formatName(b.getFormat()))
                .put2("valueType", b.getValueType()).put2("source", "camera");
        if (b.getRawBytes() != null) ev.put2("bytesB64", Base64.encodeToString(b.getRawBytes(), Base64.NO_WRAP));
        // Deliver the hit on the UI thread.
        main.post(new FeedbackRunnable(this, ev));
    }

    private boolean hasPermission() {
        return act.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * String.valueOf turns a null message into "null". Messages containing "download" or
     * "unavailable", in any case, are reported as model_downloading.
     */
    final void ocrError(Throwable t) {
        if (ocrErrSent) return; ocrErrSent = true;
        String msg = String.valueOf(t.getMessage());
        boolean downloading = msg.toLowerCase().contains("download") || msg.toLowerCase().contains("unavailable");
        emit(ev("ocr").put2("error", downloading ? "model_downloading" : "ocr_failed").put2("message", msg));
    }

    final void photoFromPreview() {
        // PreviewView.getBitmap must be called on the main thread; only the scaling and encoding
        // move to netExec.
        Bitmap bm = preview != null ? preview.getBitmap() : null;
        if (bm == null) { emit(ev("photo").put2("error", "Could not take a photo.")); return; }
        netExec.execute(new ScriptTask(0, this, bm));
    }

    /**
     * Leaves out null and empty values, so the intent carries no blank extras.
     */
    static void putIf(Intent i, String k, String v) { if (v != null && !v.isEmpty()) i.putExtra(k, v); }

    final TextRecognizer textClient() { if (textRecognizer == null) textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS); return textRecognizer; }

    /** Plain text of every line whose centre lies inside [vis x,y,w,h]. */
    static String textIn(Text t, int[] vis) {
        // A null vis keeps every line. The trailing newline is trimmed, so lines "A" and "B" give
        // "A\nB".
        StringBuilder sb = new StringBuilder();
        for (Text.TextBlock b : t.getTextBlocks()) for (Text.Line ln : b.getLines()) {
            Rect box = ln.getBoundingBox();
            if (vis != null && box != null) {
                int cx = box.centerX(), cy = box.centerY();
                if (cx < vis[0] || cx > vis[0] + vis[2] || cy < vis[1] || cy > vis[1] + vis[3]) continue;
            }
            sb.append(ln.getText()).append('\n');
        }
        return sb.toString().trim();
    }

    /**
     * The rect rendered on screen as the {x,y,w,h} sub-area of the rotated
     * analysis frame: a centred crop with the rect's aspect ratio.
     */
    private int[] visibleRegion(int w, int h) {
        // Models FILL_CENTER cropping: the rect's aspect ratio is cut centred from the frame.
        // Example: frame 480x640, rect 300x150, fa=2 > 0.75, so vw=480, vh=240, giving
        // {0,200,480,240}. rh of 0 is treated as square.
        float fa = rh > 0 ? rw / rh : 1f;
        int vw, vh;
        if (fa > (float) w / Math.max(1, h)) { vw = w; vh = Math.round(w / fa); }
        else { vh = h; vw = Math.round(h * fa); }
        return new int[]{ (w - vw) / 2, (h - vh) / 2, vw, vh };
    }

    private float[] webOffset() {
        // Offset of the WebView inside `root`, so the preview sits under the page's rect.
        return new float[] { web.getLeft(), web.getTop() };
    }

    public void addContact(String contactJson) { main.post(new AddContactTask(this, contactJson)); }

    public void addEvent(String eventJson) { main.post(new AddEventTask(this, eventJson)); }

    public void capturePhoto() { main.post(new CapturePhotoTask(this)); }

    /** Still-image OCR of a data URL, run off the UI thread. */
    public void ocrImage(final String dataUrl, final String id) { netExec.execute(new OcrImageTask(this, dataUrl, id)); }

    /** One-shot still-image barcode decode, run off the UI thread. */
    public void decodeImage(final String dataUrl) { netExec.execute(new BarcodeScanTask(this, dataUrl)); }

    public void flip() { main.post(new LensTask(this, 0)); }

    public void focus(float x, float y) { main.post(new FocusTask(this, x, y)); }

    public void httpGet(String url, String id) { netExec.execute(new HttpGetTask(this, url, id)); }

    /**
     * Reopens only when a session is active and camera permission is still held; openCamera
     * rebinds through the provider listener.
     */
    public void onHostResume() {
        hostResumed = true;
        if (active && hasPermission()) {
            openCamera();
            emit(ev("resumed"));
        }
    }

    public void onPermissionResult(int[] results) {
        // Only the first result is checked, matching a single-permission request.
        if (results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            emit(ev("permission").put2("state", "granted"));
            if (active) openCamera();
        } else {
            // No rationale after a denial means "don't ask again" was chosen.
            boolean permanent = !act.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
            // Clearing active stops later resumes from reopening the camera.
            active = false;
            emit(ev("permission").put2("state", "denied").put2("permanent", permanent));
        }
    }

    public void openAppSettings() { main.post(new LensTask(this, 1)); }

    public void pause(boolean paused) { main.post(new SetPausedTask(this, paused)); }

    public void setOcr(boolean ocrOn) {
        // Posted like the other calls, so a scanStart just before it cannot switch OCR back off.
        main.post(() -> {
            this.ocrOn = ocrOn;
            // Enabling OCR again lets a new OCR error be reported.
            if (ocrOn) ocrErrSent = false;
        });
    }

    public void setRect(float x, float y, float w, float h, float clipTop, float clipBottom, float dpr, boolean visible) {
        main.post(new SetRectTask(this, x, y, w, h, clipTop, clipBottom, dpr, visible));
    }

    public void start(String configJson) { main.post(new ConfigureTask(this, configJson)); }

    public void stop() { main.post(new StopScanTask(this)); }

    public void torch(boolean on) { main.post(new TorchTask(this, on)); }

    /** JSONObject whose put2 swallows errors and chains. */
    public static class JsonEvent extends JSONObject {
        /**
         * put throws for a null key or non-finite numbers; the error is swallowed and the key is
         * just left out, so chains never break.
         */
        public JsonEvent put2(String k, Object v) { try { put(k, v); } catch (Exception ignored) {} return this; }
    }
}
