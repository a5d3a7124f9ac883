/*
 * Installs and forwards window insets listeners on a View, keeping listeners in view tags keyed by
 * resource ids. setWindowInsetsListener wraps the given InsetsListener, records the wrapper in a
 * tag below API 30, and attaches it to the view unless a compat-dispatch tag is already set.
 * dispatchWindowInsets hands insets to whatever listener is stored under the animation-callback
 * tag, and does nothing if there is none.
 */
package unnamed;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import com.ellalix.vpn.R;

public abstract class WindowInsetsHelper {
    public static void dispatchWindowInsets(WindowInsets windowInsets, View view) {
        View.OnApplyWindowInsetsListener onApplyWindowInsetsListener = (View.OnApplyWindowInsetsListener) view.getTag(R.id.tag_window_insets_animation_callback);
        if (onApplyWindowInsetsListener != null) {
            onApplyWindowInsetsListener.onApplyWindowInsets(view, windowInsets);
        }
    }

    public static void setWindowInsetsListener(View view, InsetsListener insetsListener) {
        InsetsListenerWrapper insetsListenerWrapper;
        if (insetsListener != null) {
            insetsListenerWrapper = new InsetsListenerWrapper(view, insetsListener);
        } else {
            insetsListenerWrapper = null;
        }
        // Below API 30 the wrapper is also kept in a tag; storing null there clears any earlier
        // wrapper.
        if (Build.VERSION.SDK_INT < 30) {
            view.setTag(R.id.tag_on_apply_window_listener, insetsListenerWrapper);
        }
        // When the compat-dispatch tag is present, the view's own listener is left as it is, and
        // only the tag may have changed.
        if (view.getTag(R.id.tag_compat_insets_dispatch) != null) {
            return;
        }
        if (insetsListenerWrapper != null) {
            view.setOnApplyWindowInsetsListener(insetsListenerWrapper);
        } else {
            // Passing a null listener restores the listener stored under the animation-callback
            // tag, which may itself be null.
            view.setOnApplyWindowInsetsListener((View.OnApplyWindowInsetsListener) view.getTag(R.id.tag_window_insets_animation_callback));
        }
    }
}
