/*
 * Uses WindowInsetsController, which exists only from API 30; passing 0 as the value with one bit
 * as the mask turns just that bit off and leaves the other appearance bits alone.
 */
package unnamed;

import android.view.WindowInsetsController;

/**
 * API 30+ appearance calls for ModernInsetsController.
 */
public abstract class InsetsCompat {
    public static void clearLightNavigationBars(WindowInsetsController controller) {
        // Clears APPEARANCE_LIGHT_NAVIGATION_BARS.
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void clearLightStatusBars(WindowInsetsController controller) {
        // Clears APPEARANCE_LIGHT_STATUS_BARS.
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
