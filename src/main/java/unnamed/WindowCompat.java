/*
 * Thin static wrappers over single Android platform calls. They create a WindowInsets.Builder,
 * mark a VpnService.Builder as not metered, and turn off enforced contrast behind the navigation
 * bar and the status bar.
 */
package unnamed;

import android.net.VpnService;
import android.view.Window;
import android.view.WindowInsets;

public abstract class WindowCompat {
    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void disableNavBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(false);
    }

    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }
}
