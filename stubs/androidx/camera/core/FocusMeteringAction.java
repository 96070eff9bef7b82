// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

import java.util.concurrent.TimeUnit;

/** Focus and metering at one point, cancelled by itself after a while. */
public final class FocusMeteringAction {
    final MeteringPoint point;
    final long autoCancelMillis;

    private FocusMeteringAction(Builder b) {
        point = b.point;
        autoCancelMillis = b.autoCancelMillis;
    }

    public static final class Builder {
        private final MeteringPoint point;
        private long autoCancelMillis = 5000;

        public Builder(MeteringPoint point) {
            this.point = point;
        }

        public Builder setAutoCancelDuration(long duration, TimeUnit unit) {
            autoCancelMillis = unit.toMillis(duration);
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(this);
        }
    }
}
