package unnamed;

import libv2ray.CoreCallbackHandler;

/**
 * The VPN core's callback. A shutdown that was not asked for (VpnController.ready is still false)
 * runs the service's core-stopped callback stored in VpnController.coreStoppedCallback.
 */
public final class CoreHandler implements CoreCallbackHandler {
    public static final CoreHandler INSTANCE = new CoreHandler();

    @Override
    public long startup() {
        return 0;
    }

    @Override
    public long shutdown() {
        // stopCore sets ready before it stops the loop, so only an unexpected stop gets here with
        // ready false.
        if (!VpnController.ready) {
            ActivityHolder callback = VpnController.coreStoppedCallback;
            if (callback != null) {
                callback.run();
            }
        }
        return 0;
    }

    @Override
    public long onEmitStatus(long code, String status) {
        return 0;
    }
}
