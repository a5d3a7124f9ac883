/*
 * Scans Throwable's public methods once, at class initialization, to store the first addSuppressed
 * whose single parameter is Throwable, or null.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class ThrowableMethods {

    // Throwable.addSuppressed(Throwable), or null when it is not found.
    public static final java.lang.reflect.Method addSuppressedMethod;

    static {
        Method candidate;
        Method[] methods = Throwable.class.getMethods();
        int length = methods.length;
        int i = 0;
        while (true) {
            if (i < length) {
                candidate = methods[i];
                if (VpnUtils.nullSafeEquals(candidate.getName(), "addSuppressed")) {
                    Class<?>[] parameterTypes = candidate.getParameterTypes();
                    // Methods whose parameter count is not one map to null, which never equals
                    // Throwable.class, so they are skipped.
                    Object singleParameter = parameterTypes.length == 1 ? parameterTypes[0] : null;
                    if (VpnUtils.nullSafeEquals(singleParameter, Throwable.class)) {
                        // Breaking leaves candidate holding the first match; running off the end
                        // sets it to null.
                        break;
                    }
                }
                i++;
            } else {
                candidate = null;
                break;
            }
        }
        addSuppressedMethod = candidate;
        int length2 = methods.length;
        int i2 = 0;
        while (i2 < length2 && !VpnUtils.nullSafeEquals(methods[i2].getName(), "getSuppressed")) {
            i2++;
        }
    }
}
