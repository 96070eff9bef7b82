/*
 * Finishes CameraX setup. get() blocks until the provider future is done, the result is stored in
 * scanner.provider, and then bind() is called. Any failure becomes an error event with code
 * camera_init. String.valueOf turns a null message into "null".
 */
package com.quavenia.ai;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

public final class CameraInitTask implements Runnable {
    public final ScannerController scanner;
    public final ListenableFuture<ProcessCameraProvider> cameraFuture;

    public CameraInitTask(ScannerController scanner, ListenableFuture<ProcessCameraProvider> cameraFuture) {
        this.scanner = scanner;
        this.cameraFuture = cameraFuture;
    }

    @Override public void run() {
        try { scanner.provider = cameraFuture.get(); scanner.bind(); }
        catch (Exception e) { scanner.emit(ScannerController.ev("error").put2("code", "camera_init").put2("message", String.valueOf(e.getMessage()))); }
    }
}
