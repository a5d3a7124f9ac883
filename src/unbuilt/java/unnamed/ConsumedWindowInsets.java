/*
 * Insets implementation that reads typed insets straight from the platform WindowInsets: the
 * requested type goes through TypeMapper and the result through InsetsCompat.fromPlatform.
 * CONSUMED wraps the platform's consumed insets, and copyRootViewBounds does nothing.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public class ConsumedWindowInsets extends BaseWindowInsets {
    public static final ConfigSource CONSUMED = ConfigSource.wrap(WindowInsets.CONSUMED, null);

    public ConsumedWindowInsets(ConfigSource configSource, WindowInsets windowInsets) {
        super(configSource, windowInsets);
    }

    @Override
    public InsetsCompat getInsets(int i) {
        return InsetsCompat.fromPlatform(this.platformInsets.getInsets(TypeMapper.toPlatformType(i)));
    }

    @Override
    public final void copyRootViewBounds(View view) {
    }
}
