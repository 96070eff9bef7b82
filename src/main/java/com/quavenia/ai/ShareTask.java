/*
 * Builds an ACTION_SEND Intent that carries the text as plain text and starts it through a chooser
 * from the bridge's activity, so the user picks the receiving app.
 */
package com.quavenia.ai;

import android.content.Intent;

/// Opens the system share sheet for plain text.
public final class ShareTask implements Runnable {
    public final MainActivity.Bridge bridge;
    public final String text;

    public ShareTask(MainActivity.Bridge bridge, String text) {
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public void run() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // A null title leaves the chooser with the system's default heading.
        bridge.activity.startActivity(Intent.createChooser(send, null));
    }
}
