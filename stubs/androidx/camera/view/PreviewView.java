// Stand-in for CameraX (androidx.camera:camera-view), which is not served: the members the app
// calls. It renders nothing; getBitmap gives the stand-in camera's picture while a Preview shows here.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import androidx.camera.core.Camera;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.StandInCamera;

/** Shows a camera's Preview. */
public class PreviewView extends View {
    private volatile Camera camera;
    private final Preview.SurfaceProvider surfaceProvider = c -> camera = c;
    ImplementationMode implementationMode;
    ScaleType scaleType;

    public PreviewView(Context context) {
        super(context);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    public void setImplementationMode(ImplementationMode mode) {
        implementationMode = mode;
    }

    public void setScaleType(ScaleType type) {
        scaleType = type;
    }

    /** What the bound Preview shows now, or null when none is bound here. */
    public Bitmap getBitmap() {
        if (camera == null) return null;
        StandInCamera.Picture p = StandInCamera.picture();
        return Bitmap.createBitmap(p.argb, p.width, p.height, Bitmap.Config.ARGB_8888);
    }

    /** Maps this view's pixels to 0..1 of the view. */
    public MeteringPointFactory getMeteringPointFactory() {
        return new MeteringPointFactory(getWidth(), getHeight());
    }

    public enum ImplementationMode { COMPATIBLE }

    public enum ScaleType { FILL_CENTER }
}
