// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core.resolutionselector;

import android.util.Size;

/** The bound size and the rule for another size when it is missing. */
public final class ResolutionStrategy {
    final Size boundSize;
    final int fallbackRule;

    public ResolutionStrategy(Size boundSize, int fallbackRule) {
        this.boundSize = boundSize;
        this.fallbackRule = fallbackRule;
    }
}
