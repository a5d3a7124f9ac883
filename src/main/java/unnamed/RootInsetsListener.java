/*
 * Turns window insets into padding on the view the listener is set on, so the view's content stays
 * clear of the system bars and display cutout while its background still draws under them. Only
 * kind 3 does this; any other kind passes the insets on unchanged. From API 30 the bar and cutout
 * insets are read in one typed call. Older releases read the system-window insets and, from API
 * 28, widen each side to the cutout's safe inset.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/**
 * Static helpers plus a kind-selected insets listener. Kind 3 handles the root container: the
 * system-bar and display-cutout insets become its padding, so its content stays clear of the bars
 * while the root's background shows behind them.
 */
public final class RootInsetsListener implements InsetsListener {
    public final int kind;

    public RootInsetsListener(int kind) {
        this.kind = kind;
    }

    /**
     * Never returns normally; it always throws IllegalStateException with the given message.
     */
    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    @Override // unnamed.InsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        switch (this.kind) {
            case 3: {
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    // Returning CONSUMED stops these insets from reaching child views, so they do
                    // not pad themselves a second time.
                    return WindowInsets.CONSUMED;
                }
                int left = insets.getSystemWindowInsetLeft();
                int top = insets.getSystemWindowInsetTop();
                int right = insets.getSystemWindowInsetRight();
                int bottom = insets.getSystemWindowInsetBottom();
                // The four sides are read before consuming, because the consumed copy reports zero
                // system-window insets.
                WindowInsets consumed = insets.consumeSystemWindowInsets();
                if (Build.VERSION.SDK_INT >= 28) {
                    DisplayCutout cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        // Each side takes the larger of bar and cutout; for example, a 24px status
                        // bar beside an 80px notch gives a top padding of 80.
                        left = Math.max(left, ApiCompat.getSafeInsetLeft(cutout));
                        top = Math.max(top, ApiCompat.getSafeInsetTop(cutout));
                        right = Math.max(right, ApiCompat.getSafeInsetRight(cutout));
                        bottom = Math.max(bottom, ApiCompat.getSafeInsetBottom(cutout));
                    }
                    consumed = consumed.consumeDisplayCutout();
                }
                view.setPadding(left, top, right, bottom);
                return consumed;
            }
            default:
                return insets;
        }
    }
}
