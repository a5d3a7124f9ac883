package unnamed;

/**
 * The base of SettingsHolder; it declares nothing.
 */
public abstract class BaseConfig {
}
