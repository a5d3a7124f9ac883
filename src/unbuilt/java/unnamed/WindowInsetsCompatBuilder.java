/*
 * Builds WindowInsets from a platform WindowInsets.Builder after calling the inherited
 * initialize(), then wraps them as a ConfigSource whose overrides are set to null.
 */
package unnamed;

import android.view.WindowInsets;

public class WindowInsetsCompatBuilder extends ConfigHolder {
    public final WindowInsets.Builder builder = WindowCompat.newInsetsBuilder();

    @Override
    public ConfigSource getConfig() {
        initialize();
        WindowInsets build = builder.build();
        ConfigSource result = ConfigSource.fromInsets(build, null);
        result.impl.setOverrides(null);
        return result;
    }
}
