/*
 * Hosts one full-screen WebView that loads the bundled index page and links it to native features.
 * onCreate configures the WebView, then creates the ScannerController that most bridge calls
 * forward to. After that it installs the OVNative bridge, the link client and the file chooser
 * client. Lifecycle callbacks, permission results and the back key are passed on to the scanner or
 * the page. Results flow back into the page through notifyPage, file chooser callbacks and script
 * evaluation.
 */
package com.quavenia.ai;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Hosts the app's web pages from assets/ and exposes native work to them through
 * the OVNative JS bridge: share/print/files and a camera scanner.
 */
public class MainActivity extends Activity {

    WebView web;
    /**
     * The pending file chooser callback. FileChooserClient sets it and onActivityResult clears it
     * after one answer, so at most one is held.
     */
    ValueCallback<Uri[]> fileCallback;
    /**
     * Request code for the camera permission. Results carrying this code go to the scanner in
     * onRequestPermissionsResult.
     */
    static final int CAM_REQ = 42;
    /**
     * Must equal the literal 41 that FileChooserClient passes to startActivityForResult, or picked
     * files never reach the page.
     */
    private static final int FILE_REQ = 41;
    private ScannerController scanner;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // dark status-bar icons; the page can flip them via the OVNative.setBars() bridge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = web.getSettings();
        // The page and the OVNative bridge need JavaScript. DOM storage and database support let
        // the page keep data locally.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setMediaPlaybackRequiresUserGesture(true);
        // A fixed 100% text zoom stops the system font-size setting from rescaling the page
        // layout.
        s.setTextZoom(100);
        s.setSupportZoom(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER); // no stretch

        // The scanner is built before the bridge is registered, because most bridge methods
        // forward to it. Both happen before loadUrl, since an addJavascriptInterface object only
        // appears to pages loaded afterwards.
        scanner = new ScannerController(this, root, web);
        web.addJavascriptInterface(new Bridge(this), "OVNative");
        web.setWebViewClient(new ExternalLinkClient(this));
        web.setWebChromeClient(new FileChooserClient(this));

        // After the activity is recreated, the saved Bundle restores the WebView's history instead
        // of reloading the start page.
        if (saved != null) web.restoreState(saved);
        else web.loadUrl("file:///android_asset/index.html");
    }

    /** Let the page react to native events: window.OVScanBridge.onNative({type, message}). */
    public void notifyPage(String type, String message) {
        // JSONObject.quote turns both values into valid JS string literals. The
        // window.OVScanBridge&& check makes the call do nothing if the page has not defined the
        // bridge.
        final String js = "window.OVScanBridge&&OVScanBridge.onNative({type:" + JSONObject.quote(type) +
                ",message:" + JSONObject.quote(message) + "})";
        // Must run on the UI thread, like all WebView calls. doSave, its caller here, is reached
        // through runOnUiThread.
        web.evaluateJavascript(js, null);
    }

    /**
     * This mirrors onPause: the scanner resumes after the activity does and pauses before it.
     */
    @Override
    public void onResume() { super.onResume(); if (scanner != null) scanner.onHostResume(); }

    /**
     * The script tries the items sheet, then the camera, then the drawer, then any overlay via a
     * synthetic Escape keydown. It returns 'closed' after the first one it closes, or 'none'.
     */
    @Override
    public void onBackPressed() {
        // Ask the page to close any open overlay (camera or items sheet, checked separately);
        // only if NOTHING is open let Android handle back.
        web.evaluateJavascript("(function(){try{var C=window.QuaveNia&&QuaveNia.__req&&QuaveNia.__req('scan/modules/camsheet.js');if(C){if(C.ItemsSheet.isOpen()){C.ItemsSheet.close();return 'closed';}if(C.Cam.isOpen()){C.Cam.close();return 'closed';}}}catch(e){}var d=document.querySelector('.app.is-drawer');if(d){d.classList.remove('is-drawer');return 'closed';}var o=document.querySelector('.ov-overlay,.launcher,.ov-workspace.is-full');if(o){document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true}));return 'closed';}return 'none';})()",
                new BackPressCallback(this));
    }
    /**
     * Gives BackPressCallback a way to reach Activity.onBackPressed, which the override here would
     * otherwise hide.
     */
    void superOnBackPressed() { super.onBackPressed(); }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        // Only CAM_REQ results go to the scanner; other codes keep the default handling.
        if (code == CAM_REQ) scanner.onPermissionResult(res);
        else super.onRequestPermissionsResult(code, perms, res);
    }

    @Override
    public void onPause() { if (scanner != null) scanner.onHostPause(); super.onPause(); }

    /**
     * Scanner teardown runs before the activity's own onDestroy.
     */
    @Override
    public void onDestroy() { if (scanner != null) scanner.onHostDestroy(); super.onDestroy(); }

    @Override
    public void onActivityResult(int req, int res, Intent data) {
        // A chooser result is delivered once. parseResult turns a cancelled result into null, then
        // the callback is cleared so a later chooser starts fresh.
        if (req == FILE_REQ && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data));
            fileCallback = null;
            return;
        }
        super.onActivityResult(req, res, data);
    }
    /**
     * Saves WebView history into the same Bundle that onCreate later passes to restoreState.
     */
    @Override
    public void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); web.saveState(out); }

    public WebView webView() { return web; }

    /** Methods the page calls as window.OVNative.*. */
    public class Bridge {
        final MainActivity activity;

        public Bridge(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Runs on the UI thread via SaveFileTask. On Android 10 and later the UTF-8 text becomes a
         * new MediaStore Downloads entry in an app subfolder. On older versions it is written to
         * the app's own external Downloads directory. Either way the page hears "saved" or
         * "saveFailed" through notifyPage.
         */
        final void doSave(String content, String fileName, String mimeType) {
            try {
                byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    // An absent or empty MIME type defaults to text/plain.
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType == null || mimeType.isEmpty() ? "text/plain" : mimeType);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Scanbase");
                    // insert creates the Downloads row and the stream fills it. try-with-resources
                    // closes the stream even if write throws.
                    try (OutputStream out = getContentResolver()
                            .openOutputStream(getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values))) {
                        out.write(bytes);
                    }
                } else {
                    File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    File target = new File(dir, fileName);
                    // If getExternalFilesDir returns null because storage is unavailable, the base
                    // falls back to the process's working directory.
                    String base = (dir == null ? new File("") : dir).getCanonicalPath();
                    // The canonical target must lie under base plus a trailing separator, so
                    // "../x.txt" is rejected. The separator also keeps a sibling like "Downloads2"
                    // from matching "Downloads".
                    if (!target.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator))
                        throw new SecurityException("Invalid file name");
                    try (FileOutputStream out = new FileOutputStream(target)) {
                        out.write(bytes);
                    }
                }
                notifyPage("saved", "Saved to Downloads/Scanbase: " + fileName);
            } catch (Exception e) {
                // Any failure, including the SecurityException above, is reported with its
                // message.
                notifyPage("saveFailed", "Could not save file: " + e.getMessage());
            }
        }

        /**
         * Bridge methods are called on a WebView background thread. Calls forwarded to the scanner
         * are passed on as they arrive, while print, saveFile, setBars and share move to the UI
         * thread with runOnUiThread.
         */
        @JavascriptInterface
        public void addContact(String json) { scanner.addContact(json); }

        @JavascriptInterface
        public void addEvent(String json) { scanner.addEvent(json); }

        @JavascriptInterface
        public void httpGet(String url, String callbackId) { scanner.httpGet(url, callbackId); }

        @JavascriptInterface
        public void openAppSettings() { scanner.openAppSettings(); }

        @JavascriptInterface
        public void openUri(String uri) { scanner.openUri(uri); }

        @JavascriptInterface
        public void print() { runOnUiThread(new PrintRunnable(this)); }

        @JavascriptInterface
        public void saveFile(String fileName, String content, String mimeType) {
            // SaveFileTask takes content before fileName, the reverse of this method's parameter
            // order.
            runOnUiThread(new SaveFileTask(this, content, fileName, mimeType));
        }

        @JavascriptInterface
        public void scanCapture() { scanner.capturePhoto(); }

        @JavascriptInterface
        public void scanFlip() { scanner.flip(); }

        @JavascriptInterface
        public void scanFocus(float x, float y) { scanner.focus(x, y); }

        @JavascriptInterface
        public void scanImage(String image) { scanner.decodeImage(image); }

        @JavascriptInterface
        public void scanOcr(boolean enabled) { scanner.setOcr(enabled); }

        @JavascriptInterface
        public void scanOcrImage(String image, String requestId) { scanner.ocrImage(image, requestId); }

        @JavascriptInterface
        public void scanPause(boolean paused) { scanner.pause(paused); }

        @JavascriptInterface
        public void scanRect(float x, float y, float w, float h, float corner, float viewW, float viewH, boolean visible) {
            scanner.setRect(x, y, w, h, corner, viewW, viewH, visible);
        }

        @JavascriptInterface
        public void scanStart(String config) { scanner.start(config); }

        @JavascriptInterface
        public void scanStop() { scanner.stop(); }

        @JavascriptInterface
        public void scanTorch(boolean on) { scanner.torch(on); }

        /**
         * The only bridge method that returns a value, so the page reads it synchronously.
         */
        @JavascriptInterface
        public String scannerVersion() { return "1.4"; }

        @JavascriptInterface
        public void setBars(String color, boolean dark) { runOnUiThread(new SystemBarsRunnable(MainActivity.this, color, dark)); }

        @JavascriptInterface
        public void share(String text) { runOnUiThread(new ShareTask(this, text)); }

        @JavascriptInterface
        public void wifiConnect(String json) { scanner.wifi(json); }
    }
}
