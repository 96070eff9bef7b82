/*
 * Runs one GET on the page's behalf and returns the outcome to the page script. The URL must use
 * https and its host must be in ScannerController.HTTP_HOSTS, or the request is refused before any
 * connection opens. Success and every failure both end in a single OVScanBridge.onHttp(callbackId,
 * code, body, error) call posted through scanner.main. That way the page gets an answer for its
 * callbackId either way.
 */
package com.quavenia.ai;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// httpGet(url, callbackId) — fetch a URL from a short allowlist of HTTPS hosts and
// report status code, body (capped near 1 MB) and error back to the page.
public final class HttpGetTask implements Runnable {
    public final ScannerController scanner;
    public final String url;
    public final String callbackId;

    public HttpGetTask(ScannerController scanner, String url, String callbackId) {
        this.scanner = scanner;
        this.url = url;
        this.callbackId = callbackId;
    }

    @Override public void run() {
        // These are the values the page sees when a step fails. Code 0 means no status was read,
        // and an empty error means success.
        int code = 0; String body = ""; String error = "";
        HttpURLConnection con = null;
        try {
            URL u = new URL(url);
            if (!"https".equals(u.getProtocol()) || !ScannerController.HTTP_HOSTS.contains(u.getHost()))
                throw new SecurityException("Host not allowed");
            con = (HttpURLConnection) u.openConnection();
            // Timeouts are in milliseconds: 8 s to connect and 12 s per read.
            con.setConnectTimeout(8000); con.setReadTimeout(12000);
            con.setRequestProperty("User-Agent", "ScanbaseAI/1.4 (Android; com.example.scanbase)");
            con.setRequestProperty("Accept", "application/json");
            code = con.getResponseCode();
            // For 4xx and 5xx statuses the error body is read instead, so the page still gets the
            // server's text. A null stream leaves body empty.
            InputStream is = code >= 400 ? con.getErrorStream() : con.getInputStream();
            if (is != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n, tot = 0;
                // Reading stops once 1,048,576 bytes are collected. 128 full reads of 8192 bytes
                // hit that exactly, and a final partial read can push the total past it by under
                // 8192 bytes.
                while ((n = is.read(buf)) > 0 && tot < 1048576) { bo.write(buf, 0, n); tot += n; }
                is.close();
                body = bo.toString("UTF-8");
            }
        } catch (Throwable t) { error = t.getClass().getSimpleName() + ": " + t.getMessage(); }
        finally { if (con != null) con.disconnect(); }
        // JSONObject.quote turns each string, quotes and newlines included, into a valid JS string
        // literal. The window.OVScanBridge&& guard makes the call do nothing if the page has no
        // bridge object.
        final String js = "window.OVScanBridge&&OVScanBridge.onHttp(" + JSONObject.quote(callbackId) + "," +
                code + "," + JSONObject.quote(body) + "," + JSONObject.quote(error) + ")";
        scanner.main.post(new ScriptTask(1, this, js));
    }
}
