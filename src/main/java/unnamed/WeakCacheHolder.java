/*
 * Holds the constant DEFAULT_FLAGS, set to 0 in its static initializer.
 */
package unnamed;

import java.util.WeakHashMap;

public abstract class WeakCacheHolder {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
        new WeakHashMap();
    }
}
