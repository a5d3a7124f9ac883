package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pings the given servers that still match the cached subscription. Servers that cannot be matched
 * are reported with ms -1.
 */
public final class PingTask implements Runnable {
    public final Context context;
    public final JSONArray servers;

    public PingTask(Context context, JSONArray jSONArray) {
        this.context = context;
        this.servers = jSONArray;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            JSONObject jSONObject;
            Object obj;
            JSONArray jSONArray = this.servers;
            // With no cache, nothing matches and every server is reported as -1.
            JSONArray readSubCache = SubscriptionUtils.readSubCache(this.context);
            JSONArray summarizeServers = null;
            if (readSubCache != null) {
                summarizeServers = SubscriptionUtils.summarizeServers(readSubCache);
            }
            ArrayList arrayList2 = new ArrayList();
            int length = jSONArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject optJSONObject = jSONArray.optJSONObject(i);
                if (optJSONObject != null) {
                    String optString = optJSONObject.optString("id");
                    optString.getClass();
                    Integer intOrNull = StringsKt.toIntOrNull(optString);
                    JSONArray jSONArray2 = null;
                    // The id is an index into the cached list. Non-numeric or negative ids find no
                    // match.
                    if (intOrNull == null || intOrNull.intValue() < 0) {
                        intOrNull = null;
                    }
                    if (intOrNull != null) {
                        if (summarizeServers != null) {
                            jSONObject = summarizeServers.optJSONObject(intOrNull.intValue());
                        } else {
                            jSONObject = null;
                        }
                    } else {
                        jSONObject = null;
                    }
                    // The cached entry must still have the same host and port. An id pointing into
                    // a changed list therefore reports -1 rather than pinging a different profile.
                    if (jSONObject != null && VpnUtils.nullSafeEquals(jSONObject.optString("host"), optJSONObject.optString("host")) && jSONObject.optInt("port") == optJSONObject.optInt("port")) {
                        if (readSubCache != null) {
                            // The full cached profile supplies the outbounds, and the summary was
                            // used only for matching.
                            JSONObject optJSONObject2 = readSubCache.optJSONObject(intOrNull.intValue());
                            if (optJSONObject2 != null) {
                                List rules = XrayConfigBuilder.topLevelKeys;
                                Object outbounds;
                                try {
                                    JSONArray outboundArray = optJSONObject2.getJSONArray("outbounds");
                                    XrayConfigBuilder.validateValue(0, outboundArray);
                                    // Work on a copy so the cached profile is left untouched
                                    outbounds = new JSONArray(outboundArray.toString());
                                } catch (Throwable th) {
                                    outbounds = new Failure(th);
                                }
                                // If reading or normalizing outbounds fails, the server is still
                                // pinged, just with null outbounds.
                                if (outbounds instanceof Failure) {
                                    outbounds = null;
                                }
                                jSONArray2 = (JSONArray) outbounds;
                            }
                        }
                        arrayList2.add(new JsonPayload(optString, jSONArray2));
                    } else {
                        // Unmatched servers are broadcast at once as "ping" events with ms -1.
                        CopyOnWriteArrayList copyOnWriteArrayList = StatusBroadcaster.listeners;
                        JSONObject put = new JSONObject().put("id", optString);
                        put.put("ms", -1L);
                        put.getClass();
                        StatusBroadcaster.broadcast("ping", put);
                    }
                }
            }
            Context context = this.context;
            try {
                Set set = ProxyConfigUtils.SUPPORTED_PROTOCOLS;
                AtomicInteger atomicInteger = ProxyConfigUtils.idCounter;
                // Incremented outside the lock, so a newer run started while this one waits makes
                // this one skip.
                int incrementAndGet = atomicInteger.incrementAndGet();
                synchronized (ProxyConfigUtils.LOCK) {
                    // Only the most recent request gets to run
                    if (incrementAndGet == atomicInteger.get()) {
                        ProxyConfigUtils.pingProfiles(context, arrayList2, incrementAndGet);
                    }
                }
                obj = VpnController.MODE_UNIT;
            } catch (Throwable th) {
                obj = new Failure(th);
            }
            Throwable error = null;
            if (obj instanceof Failure) {
                error = ((Failure) obj).exception;
            }
            // Ping failures are only logged, by exception class name, and never rethrown.
            if (error != null) {
                LogSink logSink = Logger.logBuffer;
                Logger.log("Пинг: ".concat(error.getClass().getSimpleName()));
            }
        } catch (Throwable th) {
            // Other errors, such as JSON failures while building the list, propagate to the thread
            // running this task.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
