package platform;

import android.os.VibrationEffect;

/// Vibration effects for API 26 and up.
public final class VibrationHelper {
    private VibrationHelper() {}

    /** The scan acknowledgement: one 45 ms pulse at the default amplitude. */
    public static VibrationEffect createEffect() {
        return VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
