package unnamed;

import com.ellalix.vpn.FlexVpnService;

/**
 * One captured object whose role depends on kind: 2 holds the FlexVpnService (VpnController.coreStoppedCallback)
 * and, when run, queues the core-stopped task; 3 holds the asset path handler; 4 holds the MainActivity
 * for the web-message listener; 5 is the seed of a generated sequence and produces the captured value.
 */
public final class ActivityHolder implements ResultProducer, Runnable {
    public final int kind;
    public final Object delegate;
    /** The same captured object, read as the sequence seed (ChainIterator). */
    public final Object value;

    public ActivityHolder(int kind, Object captured) {
        this.kind = kind;
        this.delegate = captured;
        this.value = captured;
    }

    @Override // unnamed.ResultProducer
    public final Object produce() {
        switch (this.kind) {
            case 2: {
                // The core stopped by itself: handled on the service's executor unless it is shut down.
                FlexVpnService service = (FlexVpnService) this.delegate;
                if (!service.executor.isShutdown()) {
                    service.executor.execute(new VpnServiceTask(service, 4));
                }
                return VpnController.MODE_UNIT;
            }
            default:
                return this.delegate;
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        produce();
    }
}
