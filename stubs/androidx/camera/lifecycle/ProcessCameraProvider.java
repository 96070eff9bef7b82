// Stand-in for CameraX (androidx.camera:camera-lifecycle), which is not served: the members the app
// calls, over the stand-in camera device (androidx.camera.core.StandInCamera).
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.StandInCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;

/** The process's one camera provider: binds use cases to a lens for a lifecycle owner. */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public boolean hasCamera(CameraSelector selector) {
        return lens(selector) != null;
    }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        StandInCamera camera = lens(selector);
        if (camera == null) throw new IllegalArgumentException("No available camera can be found");
        for (UseCase useCase : useCases) {
            useCase.onBind(camera, owner);
            bound.add(useCase);
        }
        return camera;
    }

    /** Ends every binding; a closed camera's torch goes off. */
    public synchronized void unbindAll() {
        for (UseCase useCase : bound) useCase.onUnbind();
        bound.clear();
        for (StandInCamera lens : StandInCamera.LENSES) lens.getCameraControl().enableTorch(false);
    }

    private static StandInCamera lens(CameraSelector selector) {
        for (StandInCamera lens : StandInCamera.LENSES) if (lens.lensFacing == selector.getLensFacing()) return lens;
        return null;
    }
}
