// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

/** Still photos: the camera's picture as one JPEG plane. */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    final int captureMode;

    private ImageCapture(Builder b) {
        super(b.resolutionSelector);
        captureMode = b.captureMode;
    }

    /** Takes a photo and hands it to the callback on the executor; not bound: onError. */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        StandInCamera camera = this.camera;
        executor.execute(() -> {
            if (camera == null) callback.onError(new ImageCaptureException("Not bound to a valid Camera"));
            else callback.onCaptureSuccess(StandInImageProxy.jpeg(StandInCamera.picture()));
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {}

        public void onError(ImageCaptureException exception) {}
    }

    public static final class Builder {
        private ResolutionSelector resolutionSelector;
        private int captureMode;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            this.resolutionSelector = resolutionSelector;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(this);
        }
    }
}
