package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * The platform listener that hands a view's insets to an InsetsListener. Below API 30 the tagged
 * animation-callback listener is dispatched first.
 */
public final class InsetsListenerWrapper implements View.OnApplyWindowInsetsListener {
    public final View view;
    public final InsetsListener listener;

    public InsetsListenerWrapper(View view, InsetsListener listener) {
        this.view = view;
        this.listener = listener;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        if (Build.VERSION.SDK_INT < 30) {
            WindowInsetsHelper.dispatchWindowInsets(insets, view);
        }
        return this.listener.onApplyWindowInsets(view, insets);
    }
}
