// Stand-in for CameraX (androidx.camera:camera-core), which is not served: the members the app calls.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hands the camera's frames to an analyzer: about ten a second while bound and the owner is at
 * least STARTED, one at a time (keep only latest: the next frame comes after the last was closed).
 */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    /**
     * Stored but never read: every strategy gives the keep-only-latest behaviour here, whereas
     * CameraX's STRATEGY_BLOCK_PRODUCER queues frames.
     */
    final int backpressureStrategy;
    private volatile Executor executor;
    private volatile Analyzer analyzer;
    private ScheduledExecutorService frames;
    private final AtomicBoolean inFlight = new AtomicBoolean();

    private ImageAnalysis(Builder b) {
        super(b.resolutionSelector);
        backpressureStrategy = b.backpressureStrategy;
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    public synchronized void onBind(StandInCamera camera, LifecycleOwner owner) {
        super.onBind(camera, owner);
        frames = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "camera-frames");
            t.setDaemon(true);
            return t;
        });
        frames.scheduleWithFixedDelay(this::nextFrame, 0, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void onUnbind() {
        if (frames != null) frames.shutdownNow();
        frames = null;
        super.onUnbind();
    }

    private void nextFrame() {
        LifecycleOwner owner = this.owner;
        Executor executor = this.executor;
        Analyzer analyzer = this.analyzer;
        if (owner == null || analyzer == null
                || !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
        if (!inFlight.compareAndSet(false, true)) return;
        ImageProxy frame = StandInImageProxy.frame(StandInCamera.picture(), () -> inFlight.set(false));
        try {
            executor.execute(() -> analyzer.analyze(frame));
        } catch (RejectedExecutionException e) {
            frame.close();
        }
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        private ResolutionSelector resolutionSelector;
        private int backpressureStrategy = STRATEGY_KEEP_ONLY_LATEST;

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            this.resolutionSelector = resolutionSelector;
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            backpressureStrategy = strategy;
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis(this);
        }
    }
}
