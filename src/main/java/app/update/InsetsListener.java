/*
 * Each dispatch sets all four sides of the view's padding from the system-window insets, replacing
 * any earlier padding. The insets are then passed on without being consumed, so the children still
 * receive the system-window insets.
 */
package app.update;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads the root view by the system-window insets so the WebView sits between the system bars. From
 * API 29 the insets handed on are rebuilt without the display cutout.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        // Below API 29 the received insets go on unchanged, cutout included.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return insets;
        return InsetsHelper.clearDisplayCutout(InsetsHelper.newInsetsBuilder(insets)).build();
    }
}
