/*
 * Runnable that prepares ping requests for a list of servers and hands them to ProxyConfigUtils.
 * For each server it reads the id as a non-negative index into the cached subscription. Only when
 * the cached summary at that index has the same host and port does it queue a JsonPayload carrying
 * a copy of that profile's outbounds; otherwise it broadcasts a ping result of -1 ms for that id
 * at once. The queued payloads then run under a shared generation counter and lock, so a newer
 * PingTask supersedes an older one. Failures in the ping step are logged by exception class name
 * rather than thrown.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PingTask implements Runnable {
    public final Context context;
    public final JSONArray servers;

    public PingTask(Context context, JSONArray servers) {
        this.context = context;
        this.servers = servers;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            JSONObject cached;
            Object obj;
            // The cache may be null; then no server can match, and every server entry gets the -1
            // reply.
            JSONArray readSubCache = SubscriptionUtils.readSubCache(this.context);
            JSONArray summarizeServers = null;
            if (readSubCache != null) {
                summarizeServers = SubscriptionUtils.summarizeServers(readSubCache);
            }
            ArrayList payloads = new ArrayList();
            int length = this.servers.length();
            for (int i = 0; i < length; i++) {
                JSONObject server = this.servers.optJSONObject(i);
                // Entries that are not JSON objects are skipped with neither a payload nor a
                // broadcast.
                if (server != null) {
                    String id = server.optString("id");
                    Integer intOrNull = StringsKt.toIntOrNull(id);
                    JSONArray profileOutbounds = null;
                    // A non-numeric or negative id cannot index the cache, so it is handled like a
                    // missing entry. Example: id "3" looks up index 3, while "-1" or "abc" leads
                    // to the -1 broadcast.
                    if (intOrNull == null || intOrNull.intValue() < 0) {
                        intOrNull = null;
                    }
                    if (intOrNull != null) {
                        if (summarizeServers != null) {
                            cached = summarizeServers.optJSONObject(intOrNull.intValue());
                        } else {
                            cached = null;
                        }
                    } else {
                        cached = null;
                    }
                    // Host must match by nullSafeEquals and port by value; optInt gives 0 for a
                    // missing port, so two entries that both lack a port still count as matching.
                    if (cached != null && VpnUtils.nullSafeEquals(cached.optString("host"), server.optString("host")) && cached.optInt("port") == server.optInt("port")) {
                        if (readSubCache != null) {
                            // intOrNull is non-null here, because cached can only be set from a
                            // valid index.
                            JSONObject optJSONObject2 = readSubCache.optJSONObject(intOrNull.intValue());
                            if (optJSONObject2 != null) {
                                Object outbounds;
                                try {
                                    JSONArray outboundArray = optJSONObject2.getJSONArray("outbounds");
                                    XrayConfigBuilder.validateValue(0, outboundArray);
                                    // Work on a copy so the cached profile is left untouched
                                    outbounds = new JSONArray(outboundArray.toString());
                                } catch (Throwable th) {
                                    outbounds = new Failure(th);
                                }
                                // Any failure reading or copying outbounds gives null outbounds,
                                // but the server is still queued; the same holds when the profile
                                // object itself is absent.
                                if (outbounds instanceof Failure) {
                                    outbounds = null;
                                }
                                profileOutbounds = (JSONArray) outbounds;
                            }
                        }
                        payloads.add(new JsonPayload(id, profileOutbounds));
                    } else {
                        JSONObject put = new JSONObject().put("id", id);
                        put.put("ms", -1L);
                        StatusBroadcaster.broadcast("ping", put);
                    }
                }
            }
            Context context = this.context;
            try {
                AtomicInteger atomicInteger = ProxyConfigUtils.pingGeneration;
                // Each run takes a new generation number. If another run increments the counter
                // before this one enters the lock, the check fails and this run's payloads are
                // dropped.
                int incrementAndGet = atomicInteger.incrementAndGet();
                synchronized (ProxyConfigUtils.LOCK) {
                    // Only the most recent request gets to run
                    if (incrementAndGet == atomicInteger.get()) {
                        ProxyConfigUtils.pingProfiles(context, payloads, incrementAndGet);
                    }
                }
                // The result is MODE_UNIT on success or a Failure holding the thrown error; only
                // the failure path leads to a log line.
                obj = VpnController.MODE_UNIT;
            } catch (Throwable th) {
                obj = new Failure(th);
            }
            Throwable error = null;
            if (obj instanceof Failure) {
                error = ((Failure) obj).exception;
            }
            if (error != null) {
                Logger.log("Пинг: ".concat(error.getClass().getSimpleName()));
            }
        } catch (Throwable th) {
            // Anything thrown outside the ping step, such as a JSONException from building the -1
            // reply, escapes run() as is.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
