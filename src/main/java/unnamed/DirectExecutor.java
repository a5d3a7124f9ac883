/*
 * Runs each submitted task immediately on the thread that calls execute.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    @Override // java.util.concurrent.Executor
    public final void execute(final Runnable runnable) {
        runnable.run();
    }

}
