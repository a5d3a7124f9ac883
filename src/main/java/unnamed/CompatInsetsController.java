/*
 * Window decor flags for API 26 to 29, where the light navigation-bar flag exists; status bars are
 * handled by the parent.
 */
package unnamed;

import android.view.View;
import android.view.Window;

/**
 * API 26 to 29: also clears the light navigation-bar flag.
 */
public final class CompatInsetsController extends LegacyInsetsController {
    public CompatInsetsController(Window window) {
        super(window);
    }

    @Override // unnamed.InsetsController
    public final void clearLightNavigationBars() {
        View decor = this.window.getDecorView();
        // Only that bit is masked out, so other visibility flags stay set.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
}
