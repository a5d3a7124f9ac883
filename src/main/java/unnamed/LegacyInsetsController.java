package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Below API 26: only the light status-bar flag exists, so clearLightNavigationBars() does nothing.
 */
public class LegacyInsetsController extends InsetsController {
    public final Window window;

    public LegacyInsetsController(Window window) {
        this.window = window;
    }

    @Override // unnamed.InsetsController
    public void clearLightNavigationBars() {
    }

    @Override // unnamed.InsetsController
    public final void clearLightStatusBars() {
        View decor = this.window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
