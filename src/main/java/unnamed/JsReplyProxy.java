/*
 * Holds a JsReplyProxyBoundaryInterface from the Chromium support library boundary in a plain
 * wrapper object.
 */
package unnamed;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public final class JsReplyProxy {
    public final JsReplyProxyBoundaryInterface boundaryInterface;

    public JsReplyProxy(JsReplyProxyBoundaryInterface jsReplyProxyBoundaryInterface) {
        this.boundaryInterface = jsReplyProxyBoundaryInterface;
    }
}
