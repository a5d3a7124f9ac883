/*
 * Drains a shared queue of (node id, outbound tag) pairs, measures each outbound's HTTP delay
 * through a local port, and broadcasts at most one "ping" result per node. Several workers can
 * share the queue, the reported set and the per-node pending counters. The first success for a
 * node wins, while a failure is reported only by its last outstanding probe. A worker stops when
 * the queue is empty or when ProxyConfigUtils.pingGeneration moves on, and it always counts down
 * the latch so a waiter learns when all workers have finished.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class PingWorker implements Runnable {
    public final int generation;
    public final ConcurrentLinkedQueue queue;
    public final ConcurrentHashMap.KeySetView reported;
    public final int port;
    public final String password;
    public final ConcurrentHashMap pending;
    public final CountDownLatch done;

    public PingWorker(int generation, ConcurrentLinkedQueue queue, ConcurrentHashMap.KeySetView reported, int port, String password, ConcurrentHashMap pending, CountDownLatch done) {
        this.generation = generation;
        this.queue = queue;
        this.reported = reported;
        this.port = port;
        this.password = password;
        this.pending = pending;
        this.done = done;
    }

    @Override
    public final void run() {
        try {
            while (true) {
                // A changed pingGeneration means a newer round has started, so this worker stops and
                // sends nothing stale.
                if (this.generation != ProxyConfigUtils.pingGeneration.get()) break;
                NodePair nodePair = (NodePair) queue.poll();
                if (nodePair == null) break;
                String nodeId = (String) nodePair.first;
                String outboundTag = (String) nodePair.second;
                // A node that is already reported, by this or another worker, is skipped without
                // probing.
                if (reported.contains(nodeId)) continue;
                long delay = ProxyConfigUtils.measureHttpDelay(port, outboundTag, password);
                AtomicInteger remaining = (AtomicInteger) pending.get(nodeId);
                // A node with no counter counts as 0 remaining, so even a failed probe for it is
                // reported at once.
                int remainingCount = remaining == null ? 0 : remaining.decrementAndGet();
                if (this.generation == ProxyConfigUtils.pingGeneration.get()) {
                    // A failed probe is reported only once no other probe for this node is pending.
                    if (delay <= 0 && remainingCount > 0 || !reported.add(nodeId)) continue;
                    // Every non-positive delay is sent as -1, so the UI sees a single failure
                    // value.
                    if (delay <= 0) delay = -1;
                    JSONObject payload = new JSONObject().put("id", nodeId).put("ms", delay);
                    StatusBroadcaster.broadcast("ping", payload);
                } else {
                    break;
                }
            }
        } catch (Throwable th) {
            // The Throwable is thrown unchanged, so a checked exception such as JSONException from
            // put escapes run() without being wrapped.
            throw rethrowUnchecked(th);
        } finally {
            // Runs on every exit, including breaks and exceptions, so a waiter on the latch is
            // never left one count short.
            done.countDown();
        }
    }

    /**
     * T is inferred as RuntimeException at the call site and the cast is erased, so the original
     * Throwable propagates as it is; the return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
