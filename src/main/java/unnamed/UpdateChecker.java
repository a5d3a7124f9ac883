/*
 * Fetches a fixed HTTPS metadata document and returns a JSONObject with ok, available and version,
 * adding url when an update qualifies: an integer code above 8, a three-part version and a URL
 * passing isValidDownloadUrl, which is also stored in downloadUrl. Network and parse failures
 * leave the default result.
 */
package unnamed;

import android.os.Build;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateChecker {
    private static final String VERSION = "1.2.1";
    private static final int MAX_BYTES = 16384;
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 10000;
    private static final String META_URL = "https://updates.example/downloads/android.json";

    /**
     * Whole-path match: /downloads/ plus a file name with a three-part numeric version and one of
     * four ABI suffixes, ending in .apk.
     */
    public static final SafePattern apkPattern =
        new SafePattern("/downloads/flex-vpn-[0-9]+\\.[0-9]+\\.[0-9]+-(?:universal|arm64-v8a|armeabi-v7a|x86_64)\\.apk");

    /**
     * Volatile so other threads see the URL from the latest check; null when that check found no
     * valid update.
     */
    public static volatile String downloadUrl;

    public static JSONObject checkForUpdate() throws JSONException {
        // Cleared first so a failed check never leaves an earlier URL in place.
        downloadUrl = null;
        JSONObject result = new JSONObject().put("ok", true).put("available", false).put("version", VERSION);
        
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(META_URL).openConnection();
            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "FlexVPN/" + VERSION + " (Android " + Build.VERSION.RELEASE + ")");
                
                if (connection.getResponseCode() != 200) return result;

                InputStream in = connection.getInputStream();
                String line = null;
                try {
                    // One byte beyond MAX_BYTES: a 16384-byte body fits, while a full 16385-byte
                    // read marks it as oversized.
                    byte[] buf = new byte[MAX_BYTES + 1];
                    int len = 0;
                    while (len < buf.length) {
                        int r = in.read(buf, len, buf.length - len);
                        if (r == -1) break;
                        len += r;
                    }

                    // A response that fills the whole buffer is too large and is ignored
                    if (len != buf.length) line = new String(buf, 0, len, StandardCharsets.UTF_8);
                } catch (Throwable t) {
                    VpnUtils.closeWithSuppressed(in, t);
                    throw t;
                }
                VpnUtils.closeWithSuppressed(in, null);
                if (line == null) return result;

                JSONObject json = new JSONObject(line);

                // Only a JSON integer counts; a quoted string code yields null and the default
                // result.
                Integer code = (json.opt("code") instanceof Integer) ? (Integer) json.opt("code") : null;
                if (code == null) return result;

                String ver = json.optString("version", "");
                String url = json.optString("url", "");

                // versionPattern needs exactly three dot-separated runs of 1-9 digits, e.g. 2.0.1
                // passes and 2.0 fails.
                if (code > 8 && versionPattern.matches(ver) && isValidDownloadUrl(url)) {
                    downloadUrl = url;
                    result.put("available", true).put("version", ver.isEmpty() ? String.valueOf(code) : ver).put("url", url);
                    Logger.log("Есть обновление: " + ver);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Logger.log("Проверка обновления: нет ответа (" + e.getClass().getSimpleName() + ")");
        }
        return result;
    }

    public static final SafePattern versionPattern = new SafePattern("[0-9]{1,9}(\\.[0-9]{1,9}){2}");

    /**
     * Accepts only https on the fixed update host, with no port or port 443, no query or fragment,
     * and a raw path fully matching apkPattern; a null from parseSafeUri gives false.
     */
    public static boolean isValidDownloadUrl(String source) {
        URI uri = BridgeValidator.parseSafeUri(source);
        return uri != null
            && VpnUtils.nullSafeEquals(uri.getScheme(), "https")
            && VpnUtils.nullSafeEquals(uri.getHost(), "updates.example")
            && Arrays.asList(-1, 443).contains(uri.getPort())
            && uri.getRawQuery() == null
            && uri.getRawFragment() == null
            && apkPattern.matches(uri.getRawPath());
    }
}
