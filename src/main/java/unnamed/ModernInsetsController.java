package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Controls system bars through WindowInsetsController and also clears one legacy visibility bit on
 * the decor view.
 */
public class ModernInsetsController extends InsetsController {
    public final WindowInsetsController insetsController;
    public final Window window;

    public ModernInsetsController(Window window) {
        WindowInsetsController controller = window.getInsetsController();
        this.insetsController = controller;
        this.window = window;
    }

    @Override // unnamed.InsetsController
    public final void show() {
        Window window = this.window;
        if (window != null) {
            View decor = window.getDecorView();
            // Only bit 0x10 is cleared. Other visibility flags keep their values.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~0x10);
        }
        InsetsCompat.show(this.insetsController);
    }

    @Override // unnamed.InsetsController
    public final void hide() {
        Window window = this.window;
        if (window != null) {
            View decor = window.getDecorView();
            // -8193 is ~0x2000, so only bit 0x2000 is cleared.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & (-8193));
        }
        InsetsCompat.hide(this.insetsController);
    }
}
