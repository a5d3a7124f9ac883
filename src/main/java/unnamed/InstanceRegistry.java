/*
 * Every new instance adds itself to one shared, public static set.
 */
package unnamed;

import java.util.HashSet;

public final class InstanceRegistry {
    public static final HashSet<Object> instances = new HashSet<>();

    public InstanceRegistry() {
        instances.add(this);
    }
}
