/*
 * Keeps file, about, blob and data URLs loading inside the WebView. Every other navigation, such
 * as https or mailto, goes to an outside app through ACTION_VIEW. Returning true cancels the
 * in-WebView load even when no app can open the link, because that failure is ignored.
 */
package com.quavenia.ai;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class ExternalLinkClient extends WebViewClient {
    public final MainActivity activity;
    public ExternalLinkClient(MainActivity a) { this.activity = a; }
    @Override
    public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Uri u = r.getUrl();
        if ("file".equals(u.getScheme()) || "about".equals(u.getScheme()) || "blob".equals(u.getScheme()) || "data".equals(u.getScheme())) return false;
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
        return true;
    }
}
