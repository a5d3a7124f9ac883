/*
 * Builds a ConfigSource from a view's root window insets, returning null when the view has none,
 * as happens before it is attached. The wrapped impl is then given the new wrapper itself and the
 * bounds of the view's root view.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class RootInsetsHelper {
    public static ConfigSource getRootWindowInsetsCompat(View view) {
        WindowInsets rootWindowInsets = view.getRootWindowInsets();
        if (rootWindowInsets == null) {
            return null;
        }
        ConfigSource insetsCompat = ConfigSource.wrap(rootWindowInsets, null);
        CompatImpl compatImpl = insetsCompat.impl;
        compatImpl.setRootWindowInsets(insetsCompat);
        compatImpl.copyRootViewBounds(view.getRootView());
        return insetsCompat;
    }
}
