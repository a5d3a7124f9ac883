package unnamed;

import android.webkit.WebView;

import com.ellalix.vpn.MainActivity;

import org.json.JSONObject;

/**
 * Sends one bridge response back to the page on the UI thread.
 */
public final class ResultPoster implements Runnable {
    public final WebView $bridgeWeb;
    public final MainActivity activity;
    public final JsReplyProxy $bridge;
    public final BridgeRequest $payloadRef;
    public final String $result;

    public ResultPoster(WebView webView, MainActivity mainActivity, JsReplyProxy jsReplyProxy, BridgeRequest bridgeRequest, String result) {
        this.$bridgeWeb = webView;
        this.activity = mainActivity;
        this.$bridge = jsReplyProxy;
        this.$payloadRef = bridgeRequest;
        this.$result = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        JsReplyProxy jsReplyProxy = this.$bridge;
        BridgeRequest bridgeRequest = this.$payloadRef;
        String result = this.$result;
        // Only reply to the current WebView while it still shows the bundled UI
        if (this.$bridgeWeb == this.activity.webView && VpnUtils.nullSafeEquals(this.$bridgeWeb.getUrl(), "https://appassets.androidplatform.net/assets/ui/index.html")) {
            try {
                // The request id lets the page match this reply to its call. The result is the
                // response JSON nested as a string value.
                String message = new JSONObject().put("id", bridgeRequest.id).put("result", result).toString();
                // If the feature is missing, the throw is caught below and the reply is dropped.
                if (!FeatureFlags.REPLY_POST_MESSAGE.isEnabled()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                jsReplyProxy.boundaryInterface.postMessage(message);
            } catch (Throwable ignored) {
                // Delivery failures are ignored
            }
        }
    }
}
