// Stands in for the Xray core's gomobile binding (libv2ray, AndroidLibXrayLite): one core instance.
// This stand-in runs no core; it records the config and the running flag and calls the handler.
package libv2ray;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private volatile boolean running;
    private volatile String config;
    private volatile long tunFd;
    private volatile ProcessFinder processFinder;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean getIsRunning() {
        return running;
    }

    public void startLoop(String configJson, int tunFd) {
        this.config = configJson;
        this.tunFd = tunFd;
        this.running = true;
        if (handler != null) {
            handler.startup();
        }
    }

    public void stopLoop() {
        this.config = null;
        this.running = false;
        if (handler != null) {
            handler.shutdown();
        }
    }

    public void registerProcessFinder(ProcessFinder finder) {
        this.processFinder = finder;
    }
}
