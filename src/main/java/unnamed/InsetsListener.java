package unnamed;

import android.view.View;
import android.view.WindowInsets;

/**
 * Receives a view's window insets (WindowInsetsHelper.setWindowInsetsListener) and returns the
 * insets to pass on.
 */
public interface InsetsListener {
    WindowInsets onApplyWindowInsets(View view, WindowInsets insets);
}
