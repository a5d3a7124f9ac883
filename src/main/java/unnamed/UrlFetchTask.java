/*
 * Fetches a URL and returns the response body as a UTF-8 string. It sends a GET with 8-second
 * timeouts, no redirects, no cache and device-identifying headers. A 200 body is read through
 * SubscriptionUtils.readLimitedBytes and unzipped when needed, any other status throws
 * HttpStatusException, and the connection is disconnected on every path.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

public final class UrlFetchTask implements Callable {
    public final String url;
    public final Context context;

    public UrlFetchTask(Context context, String url) {
        this.url = url;
        this.context = context;
    }

    @Override
    public final Object call() throws IOException, IllegalAccessException, InterruptedException, InvocationTargetException {
        Context context = this.context;
        URLConnection openConnection = new URL(this.url).openConnection();
        openConnection.getClass();
        HttpURLConnection httpURLConnection = (HttpURLConnection) openConnection;
        try {
            httpURLConnection.setConnectTimeout(8000);
            httpURLConnection.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx response reaches the status check and throws
            // HttpStatusException with its code.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setUseCaches(false);
            String release = Build.VERSION.RELEASE;
            httpURLConnection.setRequestProperty("User-Agent", "FlexVPN/1.2.1 (Android " + release + ")");
            // x-hwid carries the identifier that VpnController.MODE_TWO returns from
            // getOrCreateDeviceId for this context.
            httpURLConnection.setRequestProperty("x-hwid", VpnController.MODE_TWO.getOrCreateDeviceId(context));
            httpURLConnection.setRequestProperty("x-device-os", "Android");
            // A null release or model is sent as an empty header value.
            if (release == null) release = "";
            httpURLConnection.setRequestProperty("x-ver-os", release);
            String model = Build.MODEL;
            if (model == null) model = "";
            httpURLConnection.setRequestProperty("x-device-model", model);
            // Setting Accept-Encoding explicitly turns off HttpURLConnection's transparent
            // decompression on Android, which is why the body is unzipped by hand below.
            httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
            httpURLConnection.setRequestProperty("Accept", "application/json");
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == 200) {
                InputStream inputStream = httpURLConnection.getInputStream();
                inputStream.getClass();
                byte[] body = SubscriptionUtils.readLimitedBytes(inputStream);
                // Decompress when the server declares gzip or the body starts with the gzip magic bytes.
                if ("gzip".equalsIgnoreCase(httpURLConnection.getContentEncoding()) || (body.length > 2 && body[0] == 31 && body[1] == -117)) {
                    // The decompressed output also goes through readLimitedBytes, so the unzipped
                    // size is bounded the same way as the raw body.
                    body = SubscriptionUtils.readLimitedBytes(new GZIPInputStream(new ByteArrayInputStream(body)));
                }
                return new String(body, StandardCharsets.UTF_8);
            }
            throw new HttpStatusException(responseCode);
        } finally {
            httpURLConnection.disconnect();
        }
    }
}
