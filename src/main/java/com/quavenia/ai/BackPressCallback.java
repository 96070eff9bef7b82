/*
 * Ends back handling after the page script runs. evaluateJavascript returns a JSON string such as
 * "\"none\"", hence contains(). A null or "none" result falls back to default back.
 */
package com.quavenia.ai;

import android.webkit.ValueCallback;

public final class BackPressCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public BackPressCallback(MainActivity a) { this.activity = a; }
    @Override
    public void onReceiveValue(String handled) { if (handled == null || handled.contains("none")) activity.superOnBackPressed(); }
}
