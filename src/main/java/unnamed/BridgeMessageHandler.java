/*
 * Receives a bridge response string and schedules its delivery on the activity's UI thread through
 * a ResultPoster, which carries the WebView, the reply proxy and the originating request.
 */
package unnamed;

import android.webkit.WebView;

import com.ellalix.vpn.MainActivity;

public final class BridgeMessageHandler implements Transformer {
    public final MainActivity activity;
    public final JsReplyProxy replyProxy;
    public final BridgeRequest request;
    public final WebView webView;

    public BridgeMessageHandler(MainActivity activity, WebView webView, JsReplyProxy replyProxy, BridgeRequest request) {
        this.activity = activity;
        this.webView = webView;
        this.replyProxy = replyProxy;
        this.request = request;
    }

    @Override // unnamed.Transformer
    public final Object transform(Object obj) {
        String result = (String) obj;
        // The post is asynchronous, so transform returns VpnController.MODE_UNIT at once and never
        // reports whether delivery happened.
        this.activity.runOnUiThread(new ResultPoster(this.webView, this.activity, this.replyProxy, this.request, result));
        return VpnController.MODE_UNIT;
    }
}
