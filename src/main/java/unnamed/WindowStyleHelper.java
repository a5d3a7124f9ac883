package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Lets the content go under the system bars (decor does not fit system windows).
 */
public abstract class WindowStyleHelper {
    public static void applyApi35(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void applyApi30(Window window) {
        View decor = window.getDecorView();
        // SYSTEM_UI_FLAG_LAYOUT_STABLE (0x100).
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | 0x100);
        window.setDecorFitsSystemWindows(false);
    }
}
