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
    /**
     * The token after the host is 6 to 80 URL-safe characters, with an optional trailing slash.
     */
    public static final SafePattern SUBSCRIPTION_URL_PATTERN =
            new SafePattern("^https://(alpha\\.example/sub|cdn\\.beta\\.example|sub\\.gamma\\.example|sub\\.beta\\.example)/([A-Za-z0-9_-]{6,80})/?$");
    public static final List<String> ALLOWED_HOSTS =
            java.util.Arrays.asList(new String[]{"alpha.example/sub", "cdn.beta.example", "sub.gamma.example"});

    /**
     * Writes a sibling ".tmp" file and renames it over the target. If the rename fails, the target
     * is overwritten directly and the temp file removed. The parent directory must exist.
     */
    public static void writeFileAtomically(File file, String str) throws IOException, IllegalAccessException, InvocationTargetException {
        File file2 = new File(file.getParentFile(), file.getName() + ".tmp");
        FileUtils.writeText(file2, str);
        if (file2.renameTo(file)) {
            return;
        }
        FileUtils.writeText(file, str);
        file2.delete();
    }

    /**
     * The fetch runs on a daemon thread for at most 8 s. cancel(true) in finally interrupts the
     * worker on success, failure or timeout. A fetch failure is rethrown as its cause, and a
     * timeout as TimeoutException, both undeclared.
     */
    public static String fetchSubscription(Context context, String str) {
        try {
            FutureTask futureTask = new FutureTask(new UrlFetchTask(context, str));
            Thread thread = new Thread(futureTask, "vpn-subscription");
            thread.setDaemon(true);
            thread.start();
            try {
                Object object = futureTask.get(8000L, TimeUnit.MILLISECONDS);
                // A null result throws instead of returning null.
                object.getClass();
                return (String) object;
            } catch (ExecutionException e2) {
                throw (e2.getCause() != null ? e2.getCause() : e2);
            } finally {
                futureTask.cancel(true);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * An empty name never matches. Returns the first matching index, skipping non-object entries.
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

    /**
     * Returns null if the file is missing or its content fails to parse. Errors are never
     * propagated.
     */
    public static JSONArray readSubCache(Context context) {
        Object result;
        context.getClass();
        try {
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

    /**
     * Surrounding whitespace is trimmed. One non-object entry rejects the whole array.
     */
    public static JSONArray parseSubscriptionArray(String str) throws JSONException {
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
                byte[] bArr = new byte[16384];
                while (true) {
                    // Interruption is checked between reads, so cancellation in fetchSubscription
                    // stops the loop at the next chunk.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    int read = inputStream.read(bArr);
                    if (read < 0) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr, 0, read);
                    // 8388608 is 8 MiB. The check runs after each write, so at most one 16 KiB
                    // chunk past the limit is buffered before failing. The stream is closed in
                    // every case.
                    if (byteArrayOutputStream.size() > 8388608) {
                        throw new IOException("слишком большой ответ");
                    }
                }
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                byteArray.getClass();
                return byteArray;
            } catch (Throwable e2) {
                th = e2;
                throw e2;
            }
        } finally {
            VpnUtils.closeWithSuppressed(inputStream, th);
        }
    }

    /**
     * Builds one summary per object entry. The id is the original index as a string, so skipped
     * entries leave gaps, and the default name uses the 1-based position.
     */
    public static JSONArray summarizeServers(JSONArray jSONArray) throws JSONException {
        jSONArray.getClass();
        JSONArray jSONArray2 = new JSONArray();
        int length = jSONArray.length();
        int i = 0;
        while (true) {
            JSONObject jSONObject = null;
            if (i >= length) {
                return jSONArray2;
            }
            int i2 = i + 1;
            JSONObject optJSONObject = jSONArray.optJSONObject(i);
            if (optJSONObject != null) {
                JSONArray optJSONArray = optJSONObject.optJSONArray("outbounds");
                JSONObject jSONObject2 = null;
                if (optJSONArray != null) {
                    int length2 = optJSONArray.length();
                    int i3 = 0;
                    while (true) {
                        if (i3 >= length2) {
                            break;
                        }
                        int i4 = i3 + 1;
                        JSONObject optJSONObject2 = optJSONArray.optJSONObject(i3);
                        if (optJSONObject2 != null) {
                            String optString = optJSONObject2.optString("tag");
                            optString.getClass();
                            // Only the first outbound whose tag starts with "proxy" is summarized.
                            if (optString.startsWith("proxy")) {
                                jSONObject2 = optJSONObject2;
                                break;
                            }
                        }
                        i3 = i4;
                    }
                }
                NodePair pair = new NodePair("", 0);
                // Address lookup order is vnext[0], then servers[0], then settings itself. If none
                // is found, host is "" and port is 0.
                if (jSONObject2 != null && (jSONObject = jSONObject2.optJSONObject("settings")) != null) {
                    JSONArray optJSONArray2 = jSONObject.optJSONArray("vnext");
                    JSONObject optJSONObject3 = optJSONArray2 != null ? optJSONArray2.optJSONObject(0) : null;
                    if (optJSONObject3 != null) {
                        pair = new NodePair(optJSONObject3.optString("address", ""), Integer.valueOf(optJSONObject3.optInt("port", 0)));
                    } else {
                        JSONArray optJSONArray3 = jSONObject.optJSONArray("servers");
                        JSONObject optJSONObject4 = optJSONArray3 != null ? optJSONArray3.optJSONObject(0) : null;
                        if (optJSONObject4 != null) {
                            pair = new NodePair(optJSONObject4.optString("address", ""), Integer.valueOf(optJSONObject4.optInt("port", 0)));
                        } else if (jSONObject.has("address")) {
                            pair = new NodePair(jSONObject.optString("address", ""), Integer.valueOf(jSONObject.optInt("port", 0)));
                        }
                    }
                }
                String str = (String) pair.first;
                int intValue = ((Number) pair.second).intValue();
                StringBuilder sb = new StringBuilder("Сервер ");
                sb.append(i2);
                JSONObject jSONObject3 = new JSONObject();
                jSONObject3.put("id", String.valueOf(i));
                jSONObject3.put("name", optJSONObject.optString("remarks", sb.toString()));
                String optString2 = jSONObject2 != null ? jSONObject2.optString("protocol", "") : null;
                if (optString2 == null) {
                    optString2 = "";
                }
                jSONObject3.put("proto", optString2);
                String optString3 = "";
                if (jSONObject2 != null) {
                    JSONObject optJSONObject5 = jSONObject2.optJSONObject("streamSettings");
                    if (optJSONObject5 != null) {
                        String optString4 = optJSONObject5.optString("network", "");
                        if (optString4 != null) {
                            optString3 = optString4;
                        }
                    }
                }
                jSONObject3.put("net", optString3);
                jSONObject3.put("host", str);
                jSONObject3.put("port", intValue);
                jSONArray2.put(jSONObject3);
                i = i2;
            } else {
                i = i2;
            }
        }
    }

    public static void saveSubscription(Context context, String str, String str2) throws IOException, IllegalAccessException, InvocationTargetException, JSONException {
        // The cache is written before the meta file, and each file is replaced separately. Time is
        // in milliseconds since the epoch.
        writeFileAtomically(new File(context.getFilesDir(), "sub_cache.json"), str2);
        File file = new File(context.getFilesDir(), "sub_meta.json");
        JSONObject jSONObject = new JSONObject();
        jSONObject.put("tok", str);
        jSONObject.put("time", System.currentTimeMillis());
        String jSONObject2 = jSONObject.toString();
        jSONObject2.getClass();
        writeFileAtomically(file, jSONObject2);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
