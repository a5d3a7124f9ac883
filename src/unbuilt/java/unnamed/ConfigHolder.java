/*
 * Abstract base whose constructors and initialize do nothing; subclasses provide getConfig.
 */
package unnamed;

public abstract class ConfigHolder {
    public ConfigHolder() { this(new ConfigSource()); }
    public ConfigHolder(ConfigSource config) {}
    public abstract ConfigSource getConfig();
    public final void initialize() {}
}
