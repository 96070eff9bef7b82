// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

/** Chooses a camera by lens facing: 0 front, 1 back. */
public final class CameraSelector {
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(0);
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(1);

    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    /** The required lens facing. */
    public int getLensFacing() {
        return lensFacing;
    }

    public static final class Builder {
        private int lensFacing = -1;

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            if (lensFacing != 0 && lensFacing != 1) throw new IllegalArgumentException("The specified lens facing is invalid.");
            return new CameraSelector(lensFacing);
        }
    }
}
