/*
 * Variant of the insets class that maps the requested type through TypeMapperApi30 instead of
 * TypeMapper before asking the platform insets. CONSUMED2 wraps the platform's consumed insets.
 */
package unnamed;

import android.view.WindowInsets;

public final class ConsumedWindowInsetsCompat extends CompatWindowInsets {
    public static final ConfigSource CONSUMED2 = ConfigSource.wrap(WindowInsets.CONSUMED, null);

    public ConsumedWindowInsetsCompat(ConfigSource config, WindowInsets windowInsets) {
        super(config, windowInsets);
    }

    @Override // unnamed.ConsumedWindowInsets
    public InsetsCompat getInsets(int i) {
        return InsetsCompat.fromPlatform(this.platformInsets.getInsets(TypeMapperApi30.toPlatformType(i)));
    }
}
