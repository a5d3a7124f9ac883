/*
 * Creates threads whose name comes from kind: 0 gives "flex-log", 1 "flex-bridge", 2 "flex-vpn",
 * and any other value "flex-ping".
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

/** Фабрика именованных потоков: лог, мост, VPN и пинг. */
public final class NamedThreadFactory implements ThreadFactory {

    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0: {
                Thread thread = new Thread(runnable, "flex-log");
                thread.setDaemon(true);
                return thread;
            }
            case 1: {
                Thread thread = new Thread(runnable, "flex-bridge");
                thread.setDaemon(true);
                return thread;
            }
            case 2: {
                // Only the vpn thread is left non-daemon, so it is the only kind that keeps the
                // JVM from exiting while it runs.
                return new Thread(runnable, "flex-vpn");
            }
            default: {
                Thread thread = new Thread(runnable, "flex-ping");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
