package com.quavenia.ai;

/// Falls back to a still frame from the preview when a full-resolution capture
/// fails or cannot be decoded.
public final class PhotoRetryTask implements Runnable {
    /**
     * 0 means an undecodable capture, 1 a capture that threw, anything else onError; every
     * mode takes the same preview fallback.
     */
    public final int mode;
    /**
     * Its owner must be a CapturePhotoTask, or the cast in run throws.
     */
    public final FailureHandler owner;

    public PhotoRetryTask(FailureHandler owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                ((CapturePhotoTask) owner.owner).scanner.photoFromPreview();
                break;
            case 1:
                ((CapturePhotoTask) owner.owner).scanner.photoFromPreview();
                break;
            default:
                ((CapturePhotoTask) owner.owner).scanner.photoFromPreview();
                break;
        }
    }
}
