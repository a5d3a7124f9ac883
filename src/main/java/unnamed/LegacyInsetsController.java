package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Below API 26: only the light status-bar flag exists, so show() does nothing.
 */
public class LegacyInsetsController extends InsetsController {
    public final Window window;

    public LegacyInsetsController(Window window) {
        this.window = window;
    }

    @Override // unnamed.InsetsController
    public void show() {
    }

    @Override // unnamed.InsetsController
    public final void hide() {
        View decor = this.window.getDecorView();
        // Clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR (0x2000).
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~0x2000);
    }
}
