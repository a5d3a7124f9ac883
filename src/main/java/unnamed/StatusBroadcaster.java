package unnamed;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public abstract class StatusBroadcaster {
    public static final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();

    public static void broadcast(String type, JSONObject payload) {
        String json = payload.toString();
        // The copy-on-write snapshot lets listeners be added or removed during a broadcast.
        Iterator it = ((CopyOnWriteArrayList) listeners).iterator();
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
