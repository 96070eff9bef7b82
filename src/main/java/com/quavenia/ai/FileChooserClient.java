/*
 * Serves page file inputs by launching a picker and parking the WebView callback in
 * MainActivity.fileCallback. onActivityResult answers that callback for request code 41.
 */
package com.quavenia.ai;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;
    public FileChooserClient(MainActivity a) { this.activity = a; }
    @Override
    public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
        // Only one request can be pending. An unanswered earlier callback is answered with null
        // before the new one replaces it.
        if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
        activity.fileCallback = cb;
        // 41 is MainActivity's file chooser request code
        try { activity.startActivityForResult(p.createIntent(), 41); return true; }
        catch (Exception e) {
            // Fallback when the WebView's own chooser intent cannot start: a plain
            // openable-content picker accepting any type.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
            // If this also fails, the callback is cleared and false is returned, telling WebView
            // that no chooser was shown.
            try { activity.startActivityForResult(i, 41); return true; }
            catch (Exception ex) { activity.fileCallback = null; return false; }
        }
    }
}
