package unnamed;

public final class CoreTaskRunner implements Runnable {
    @Override
    public final void run() {
        // Runnable adapter that only delegates to Logger.flushLog.
        Logger.flushLog();
    }
}
