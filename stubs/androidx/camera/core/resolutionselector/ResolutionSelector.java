// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core.resolutionselector;

/** How a use case picks its resolution; the stand-in camera keeps its picture's own size. */
public final class ResolutionSelector {
    final AspectRatioStrategy aspectRatioStrategy;
    final ResolutionStrategy resolutionStrategy;

    private ResolutionSelector(Builder b) {
        aspectRatioStrategy = b.aspectRatioStrategy;
        resolutionStrategy = b.resolutionStrategy;
    }

    public static final class Builder {
        private AspectRatioStrategy aspectRatioStrategy = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
        private ResolutionStrategy resolutionStrategy;

        public Builder setAspectRatioStrategy(AspectRatioStrategy strategy) {
            aspectRatioStrategy = strategy;
            return this;
        }

        public Builder setResolutionStrategy(ResolutionStrategy strategy) {
            resolutionStrategy = strategy;
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector(this);
        }
    }
}
