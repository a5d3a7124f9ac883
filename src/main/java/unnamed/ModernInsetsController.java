/*
 * Clears the light status-bar and navigation-bar appearance of a window on two layers. It changes
 * the decor view's legacy system UI visibility flags, then the WindowInsetsController taken from
 * the same window at construction.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public class ModernInsetsController extends InsetsController {
    public final WindowInsetsController insetsController;
    public final Window window;

    public ModernInsetsController(Window window) {
        WindowInsetsController controller = window.getInsetsController();
        this.insetsController = controller;
        this.window = window;
    }

    @Override // unnamed.InsetsController
    public final void clearLightNavigationBars() {
        Window window = this.window;
        if (window != null) {
            View decor = window.getDecorView();
            // Only this flag is cleared. Other visibility flags keep their values.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // The legacy flag is cleared first, then InsetsCompat clears the matching appearance on
        // the insets controller, so both APIs agree. This second call runs even when window is
        // null.
        InsetsCompat.clearLightNavigationBars(this.insetsController);
    }

    @Override // unnamed.InsetsController
    public final void clearLightStatusBars() {
        Window window = this.window;
        if (window != null) {
            View decor = window.getDecorView();
            // Same two-step pattern as for the navigation bar, using the light status-bar flag.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        InsetsCompat.clearLightStatusBars(this.insetsController);
    }
}
