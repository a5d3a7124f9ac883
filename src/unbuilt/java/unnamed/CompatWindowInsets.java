/*
 * Subclass of ConsumedWindowInsets that adds only a constructor passing both arguments through.
 */
package unnamed;

import android.view.WindowInsets;

public class CompatWindowInsets extends ConsumedWindowInsets {
    public CompatWindowInsets(ConfigSource configSource, WindowInsets windowInsets) {
        super(configSource, windowInsets);
    }
}
