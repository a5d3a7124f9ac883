package unnamed;

import android.view.WindowInsetsController;

/**
 * API 30+ appearance calls for ModernInsetsController.
 */
public abstract class InsetsCompat {
    public static void show(WindowInsetsController controller) {
        // Clears APPEARANCE_LIGHT_NAVIGATION_BARS.
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void hide(WindowInsetsController controller) {
        // Clears APPEARANCE_LIGHT_STATUS_BARS.
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
