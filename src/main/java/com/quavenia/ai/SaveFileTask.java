/*
 * Carries a saveFile request onto the UI thread and runs Bridge.doSave there. The constructor
 * takes content before fileName.
 */
package com.quavenia.ai;

public final class SaveFileTask implements Runnable {
    public final MainActivity.Bridge bridge;
    public final String fileName, content, mimeType;
    public SaveFileTask(MainActivity.Bridge b, String c, String fn, String mt) { this.bridge = b; this.content = c; this.fileName = fn; this.mimeType = mt; }
    @Override
    public void run() { bridge.doSave(content, fileName, mimeType); }
}
