/*
 * Thin wrappers around WindowInsets.Builder. clearDisplayCutout sets the cutout to null and
 * returns the builder for chaining.
 */
package app.update;

import android.view.WindowInsets;

public abstract class InsetsHelper {

  public static WindowInsets.Builder newInsetsBuilder(WindowInsets insets) {
    return new WindowInsets.Builder(insets);
  }

  public static WindowInsets.Builder clearDisplayCutout(WindowInsets.Builder builder) {
    return builder.setDisplayCutout(null);
  }

}
