/*
 * Colors the status bar and the navigation bar of the activity's window with one hex color and
 * chooses the icon contrast. Any failure, such as a color that cannot be parsed, is swallowed.
 */
package com.quavenia.ai;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/// Sets the status and navigation bar color; light bars get dark icons.
public final class SystemBarsRunnable implements Runnable {
    public final Activity activity;
    public final String colorHex;
    public final boolean lightBars;

    public SystemBarsRunnable(Activity activity, String colorHex, boolean lightBars) {
        this.activity = activity;
        this.colorHex = colorHex;
        this.lightBars = lightBars;
    }

    @Override
    public void run() {
        try {
            Window w = activity.getWindow();
            // parseColor runs before any window change, so a bad color leaves the bars as they
            // were. For example, #FFFFFF gives white and #80000000 gives half-transparent black.
            int color = Color.parseColor(colorHex);
            // The bar colors only take effect when the window draws the bar backgrounds and the
            // translucent flags are cleared, so both steps come before the colors are set.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            w.setStatusBarColor(color);
            w.setNavigationBarColor(color);
            // Light bars set both light flags so the icons turn dark. Passing 0 clears every
            // system UI visibility flag, not only these two.
            int vis = lightBars
                    ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : 0;
            w.getDecorView().setSystemUiVisibility(vis);
        } catch (Throwable ignored) {
        }
    }
}
