/*
 * Implements the core callback interface with methods that ignore their arguments and return 0 for
 * startup, shutdown and every status message.
 */
package unnamed;

import libv2ray.CoreCallbackHandler;

/** Заглушка обратного вызова ядра. */
public final class NoopCoreCallbackHandler implements CoreCallbackHandler {

    @Override
    public long startup() {
        return 0;
    }

    @Override
    public long shutdown() {
        return 0;
    }

    @Override
    public long onEmitStatus(long errorCode, String status) {
        return 0;
    }
}
