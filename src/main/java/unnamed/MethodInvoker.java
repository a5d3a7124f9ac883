/*
 * Two-argument callback whose implementations may throw JSONException.
 */
package unnamed;

import org.json.JSONException;

public interface MethodInvoker {
    Object invoke(Object first, Object second) throws JSONException;
}
