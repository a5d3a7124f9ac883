/*
 * Handles subscription data: fetching a subscription on a background thread with an 8-second
 * limit, validating and caching the server array, and summarizing each server for display.
 * saveSubscription writes sub_cache.json and then sub_meta.json, each through writeFileAtomically.
 * readSubCache reads the cache back through parseSubscriptionArray and yields null when the file
 * is missing or invalid. readLimitedBytes reads a stream fully but refuses bodies over 8 MiB.
 * Failures inside fetchSubscription are rethrown unchanged via sneakyThrow.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SubscriptionUtils {
    public static final SafePattern SUBSCRIPTION_URL_PATTERN =
            new SafePattern("^https://(alpha\\.example/sub|cdn\\.beta\\.example|sub\\.gamma\\.example|sub\\.beta\\.example)/([A-Za-z0-9_-]{6,80})/?$");
    public static final List<String> ALLOWED_HOSTS =
            java.util.Arrays.asList(new String[]{"alpha.example/sub", "cdn.beta.example", "sub.gamma.example"});

    public static void writeFileAtomically(File file, String str) throws IOException, IllegalAccessException, InvocationTargetException {
        // The temporary file sits next to the target, so the rename stays within one directory.
        File tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");
        FileUtils.writeText(tmpFile, str);
        // If the rename fails, the target is written directly instead and the temporary file is
        // deleted.
        if (tmpFile.renameTo(file)) {
            return;
        }
        FileUtils.writeText(file, str);
        tmpFile.delete();
    }

    public static String fetchSubscription(Context context, String str) {
        try {
            // The fetch runs on its own daemon thread, so this caller can stop waiting without
            // blocking on it.
            FutureTask futureTask = new FutureTask(new UrlFetchTask(context, str));
            Thread thread = new Thread(futureTask, "vpn-subscription");
            thread.setDaemon(true);
            thread.start();
            try {
                // A TimeoutException after 8000 ms propagates to the caller.
                Object object = futureTask.get(8000L, TimeUnit.MILLISECONDS);
                object.getClass();
                return (String) object;
            } catch (ExecutionException e2) {
                // Unwraps the ExecutionException, so callers see the task's own exception.
                throw (e2.getCause() != null ? e2.getCause() : e2);
            } finally {
                // Always cancels with interrupt, stopping the fetch thread if it is still running
                // after a timeout or failure.
                futureTask.cancel(true);
            }
        } catch (Throwable th) {
            // Checked exceptions escape unwrapped even though the method declares none.
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns the index of the first object whose "remarks" exactly equals str, or -1 if none
     * match. An empty name never matches.
     */
    public static int indexOfRemarks(String str, JSONArray jSONArray) {
        str.getClass();
        if (str.length() == 0) {
            return -1;
        }
        int length = jSONArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject optJSONObject = jSONArray.optJSONObject(i);
            if (VpnUtils.nullSafeEquals(optJSONObject != null ? optJSONObject.optString("remarks") : null, str)) {
                return i;
            }
        }
        return -1;
    }

    public static JSONArray readSubCache(Context context) {
        Object result;
        context.getClass();
        try {
            // A missing file and an unparsable file both yield null, so callers cannot tell them
            // apart.
            File file = new File(context.getFilesDir(), "sub_cache.json");
            if (!file.exists()) {
                result = null;
            } else {
                result = parseSubscriptionArray(FileUtils.readText(file));
            }
        } catch (Throwable e2) {
            result = new Failure(e2);
        }
        if (result instanceof Failure) {
            return null;
        }
        return (JSONArray) result;
    }

    public static JSONArray parseSubscriptionArray(String str) throws JSONException {
        // Surrounding whitespace is trimmed, and every element must be an object. For example,
        // [{}, 3] fails with "item 1 is not an object".
        JSONArray jSONArray = new JSONArray(StringsKt.trim(str).toString());
        int length = jSONArray.length();
        for (int i = 0; i < length; i++) {
            if (jSONArray.optJSONObject(i) == null) {
                throw new JSONException("item " + i + " is not an object");
            }
        }
        return jSONArray;
    }

    public static byte[] readLimitedBytes(InputStream inputStream) throws IOException, IllegalAccessException, InterruptedException, InvocationTargetException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        Throwable th = null;
        try {
            try {
                byte[] buffer = new byte[16384];
                while (true) {
                    // Lets an interrupt end a long read between 16 KiB chunks.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    int read = inputStream.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                    // The size is checked after each write. A body of exactly 8 MiB (8388608
                    // bytes) is accepted, and one more byte fails.
                    if (byteArrayOutputStream.size() > 8388608) {
                        throw new IOException("слишком большой ответ");
                    }
                }
                return byteArrayOutputStream.toByteArray();
            } catch (Throwable e2) {
                th = e2;
                throw e2;
            }
        } finally {
            // The input stream is closed on success and on failure.
            VpnUtils.closeWithSuppressed(inputStream, th);
        }
    }

    /**
     * Builds one summary per object entry from its first outbound whose tag starts with "proxy".
     * The host and port are taken from vnext[0], else servers[0], else settings.address. "id" is
     * the entry's original index, so non-object entries leave gaps: [obj, 5, obj] gives ids "0"
     * and "2".
     */
    public static JSONArray summarizeServers(JSONArray jSONArray) throws JSONException {
        jSONArray.getClass();
        JSONArray summaries = new JSONArray();
        int length = jSONArray.length();
        int i = 0;
        while (true) {
            JSONObject settings = null;
            if (i >= length) {
                return summaries;
            }
            int position = i + 1;
            JSONObject optJSONObject = jSONArray.optJSONObject(i);
            if (optJSONObject != null) {
                JSONArray optJSONArray = optJSONObject.optJSONArray("outbounds");
                JSONObject proxyOutbound = null;
                if (optJSONArray != null) {
                    int length2 = optJSONArray.length();
                    int i3 = 0;
                    while (true) {
                        if (i3 >= length2) {
                            break;
                        }
                        int i4 = i3 + 1;
                        JSONObject outbound = optJSONArray.optJSONObject(i3);
                        if (outbound != null) {
                            String tag = outbound.optString("tag");
                            if (tag.startsWith("proxy")) {
                                proxyOutbound = outbound;
                                break;
                            }
                        }
                        i3 = i4;
                    }
                }
                // Without a usable proxy outbound, host stays "" and port stays 0.
                NodePair pair = new NodePair("", 0);
                if (proxyOutbound != null && (settings = proxyOutbound.optJSONObject("settings")) != null) {
                    JSONArray vnext = settings.optJSONArray("vnext");
                    JSONObject firstVnext = vnext != null ? vnext.optJSONObject(0) : null;
                    if (firstVnext != null) {
                        pair = new NodePair(firstVnext.optString("address", ""), Integer.valueOf(firstVnext.optInt("port", 0)));
                    } else {
                        JSONArray servers = settings.optJSONArray("servers");
                        JSONObject firstServer = servers != null ? servers.optJSONObject(0) : null;
                        if (firstServer != null) {
                            pair = new NodePair(firstServer.optString("address", ""), Integer.valueOf(firstServer.optInt("port", 0)));
                        } else if (settings.has("address")) {
                            pair = new NodePair(settings.optString("address", ""), Integer.valueOf(settings.optInt("port", 0)));
                        }
                    }
                }
                String str = (String) pair.first;
                int intValue = ((Number) pair.second).intValue();
                // The default name uses the 1-based position and applies only when "remarks" is
                // absent.
                StringBuilder sb = new StringBuilder("Сервер ");
                sb.append(position);
                JSONObject summary = new JSONObject();
                summary.put("id", String.valueOf(i));
                summary.put("name", optJSONObject.optString("remarks", sb.toString()));
                // The protocol is empty when there is no proxy outbound or it has no protocol.
                String protocol = proxyOutbound != null ? proxyOutbound.optString("protocol", "") : null;
                if (protocol == null) {
                    protocol = "";
                }
                summary.put("proto", protocol);
                String network = "";
                if (proxyOutbound != null) {
                    JSONObject streamSettings = proxyOutbound.optJSONObject("streamSettings");
                    if (streamSettings != null) {
                        String networkValue = streamSettings.optString("network", "");
                        if (networkValue != null) {
                            network = networkValue;
                        }
                    }
                }
                summary.put("net", network);
                summary.put("host", str);
                summary.put("port", intValue);
                summaries.put(summary);
                i = position;
            } else {
                i = position;
            }
        }
    }

    public static void saveSubscription(Context context, String token, String cacheJson) throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        // The cache is written before the metadata. An interruption between the two writes leaves
        // new cache contents with old metadata.
        writeFileAtomically(new File(context.getFilesDir(), "sub_cache.json"), cacheJson);
        File file = new File(context.getFilesDir(), "sub_meta.json");
        JSONObject meta = new JSONObject();
        meta.put("tok", token);
        // The save time is recorded in milliseconds since the epoch.
        meta.put("time", System.currentTimeMillis());
        writeFileAtomically(file, meta.toString());
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
