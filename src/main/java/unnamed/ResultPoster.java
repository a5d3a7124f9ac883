/*
 * Runs on the UI thread and delivers one bridge result to the page. The message is a JSON object
 * holding the request id and the result string, sent through the JavaScript reply proxy. Nothing
 * is sent if the activity has replaced its WebView or the page has navigated away.
 */
package unnamed;

import android.webkit.WebView;

import com.ellalix.vpn.MainActivity;

import org.json.JSONObject;

public final class ResultPoster implements Runnable {
    public final WebView webView;
    public final MainActivity activity;
    public final JsReplyProxy replyProxy;
    public final BridgeRequest request;
    public final String result;

    public ResultPoster(WebView webView, MainActivity activity, JsReplyProxy replyProxy, BridgeRequest request, String result) {
        this.webView = webView;
        this.activity = activity;
        this.replyProxy = replyProxy;
        this.request = request;
        this.result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only reply to the current WebView while it still shows the bundled UI
        if (this.webView == this.activity.webView && VpnUtils.nullSafeEquals(this.webView.getUrl(), "https://appassets.androidplatform.net/assets/ui/index.html")) {
            try {
                // The result goes in as a string value, so the response JSON arrives escaped
                // inside the message and the page must parse result again.
                String message = new JSONObject().put("id", this.request.id).put("result", this.result).toString();
                // Posting needs the reply-post-message WebView feature. Without it this exception
                // is thrown and swallowed below, so no reply reaches the page.
                if (!FeatureFlags.REPLY_POST_MESSAGE.isEnabled()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                this.replyProxy.boundaryInterface.postMessage(message);
            } catch (Throwable ignored) {
                // Delivery failures are ignored
            }
        }
    }
}
