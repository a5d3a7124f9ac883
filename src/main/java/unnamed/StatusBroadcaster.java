package unnamed;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class StatusBroadcaster {
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    /**
     * Runs ping requests on "flex-ping" daemon threads. Every request gets a thread at once, so a
     * newer request can start while an older one waits for the ping lock.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new NamedThreadFactory(3));

    public static void broadcast(String type, JSONObject payload) {
        String json = payload.toString();
        // The copy-on-write snapshot lets listeners be added or removed during a broadcast.
        Iterator it = listeners.iterator();
        while (it.hasNext()) {
            MethodInvoker listener = (MethodInvoker) it.next();
            try {
                // Failures are swallowed so one listener cannot stop the rest.
                listener.invoke(type, json);
            } catch (Throwable unused) {
            }
        }
    }
}
