/*
 * Keeps a WebView confined to the app's bundled UI. Requests for the fixed app-assets host are
 * served from the APK's assets folder. Sub-resources for hosts in MainActivity.ALLOWED_HOSTS go to
 * the network, and everything else gets a 403. Navigation away from the UI index is cancelled, and
 * main-frame navigations the user tapped are passed to VpnUtils.openTelegramLink. When the page's
 * renderer dies, the WebView is detached and destroyed, and the activity is recreated.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ellalix.vpn.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public final class AssetWebViewClient extends WebViewClient {
    /**
     * Supplies the list of path matchers that are tried in order for asset requests.
     */
    public final AssetLoader assetLoader;
    /**
     * Activity whose WebView, root layout and assets the callbacks use; recreate() is also called
     * on it.
     */
    public final MainActivity activity;

    public AssetWebViewClient(MainActivity mainActivity, AssetLoader assetLoader) {
        this.activity = mainActivity;
        this.assetLoader = assetLoader;
    }

    @Override // android.webkit.WebViewClient
    public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail renderProcessGoneDetail) {
        webView.getClass();
        Logger.log("WebView: процесс страницы упал — перезапуск экрана");
        MainActivity mainActivity = this.activity;
        // Only the activity's current WebView is detached and destroyed; a crash reported for any
        // other WebView still recreates the activity but leaves that view untouched.
        if (mainActivity.webView == webView) {
            ViewGroup root = mainActivity.rootLayout;
            if (root == null) {
                VpnUtils.throwUninitialized("root");
                throw null;
            }
            root.removeView(webView);
            webView.destroy();
            // The field is cleared so the activity no longer references the destroyed view.
            mainActivity.webView = null;
        }
        mainActivity.recreate();
        return true;
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        webView.getClass();
        webResourceRequest.getClass();
        Uri uri = webResourceRequest.getUrl();
        // Bundled UI assets are served locally; the only main-frame page allowed is the UI index.
        if ((VpnUtils.nullSafeEquals(uri.getScheme(), "https") && VpnUtils.nullSafeEquals(uri.getHost(), "appassets.androidplatform.net") && uri.getPort() == -1 && uri.getUserInfo() == null) && (!webResourceRequest.isForMainFrame() || VpnUtils.nullSafeEquals(uri.toString(), "https://appassets.androidplatform.net/assets/ui/index.html"))) {
            // Each matcher is tried in list order, and the first one that yields a handler
            // produces the response; if none does, the request falls through to the host whitelist
            // check below.
            ArrayList matchers = this.assetLoader.matchers;
            int i = 0;
            int size = matchers.size();
            while (i < size) {
                PathMatcher pathMatcher = (PathMatcher) matchers.get(i);
                i++;
                pathMatcher.getClass();
                ActivityHolder activityHolder = null;
                // Given the https check above, this scheme test always passes here, so only the
                // path prefix decides whether the matcher's handler is used.
                if (!uri.getScheme().equals("http") && (uri.getScheme().equals("http") || uri.getScheme().equals("https"))) {
                    if (uri.getAuthority().equals("appassets.androidplatform.net") && uri.getPath().startsWith("/assets/ui/")) {
                        activityHolder = pathMatcher.handler;
                    }
                }
                if (activityHolder == null) {
                    continue;
                }
                // Example: path /assets/ui/js/app.js gives relative path js/app.js and asset path
                // ui/js/app.js; replaceFirst takes a regex, but this pattern holds no special
                // characters.
                String relativePath = uri.getPath().replaceFirst("/assets/ui/", "");
                ProfileInstallerBridge profileInstallerBridge = (ProfileInstallerBridge) activityHolder.delegate;
                String assetPath = "ui/".concat(relativePath);
                WebResourceResponse webResourceResponse;
                try {
                    ProfileInstallerBridge assetHelper = (ProfileInstallerBridge) profileInstallerBridge.delegate;
                    String openPath;
                    if (assetPath.length() > 1 && assetPath.charAt(0) == '/') {
                        openPath = assetPath.substring(1);
                    } else {
                        openPath = assetPath;
                    }
                    // 2 = AssetManager.ACCESS_STREAMING
                    InputStream inputStream = ((MainActivity) assetHelper.delegate).getAssets().open(openPath, 2);
                    // A .svgz asset is gzip-compressed, so it is unzipped before being served; the
                    // MIME type is still guessed from the asset path.
                    InputStream responseStream = openPath.endsWith(".svgz") ? new GZIPInputStream(inputStream) : inputStream;
                    webResourceResponse = new WebResourceResponse(ProfileInstallerBridge.guessMimeType(assetPath), null, 200, "OK", AssetLoader.DEFAULT_HEADERS, responseStream);
                } catch (IOException e) {
                    Log.e("WebViewAssetLoader", "Error opening asset path: " + assetPath, e);
                    // A missing or unreadable asset yields a response with no data instead of
                    // null, so the request is never sent to the network.
                    webResourceResponse = new WebResourceResponse(null, null, null);
                }
                return webResourceResponse;
            }
        }
        // Sub-resources may go to whitelisted HTTPS hosts; everything else is blocked.
        if (!webResourceRequest.isForMainFrame() && VpnUtils.nullSafeEquals(uri.getScheme(), "https") && MainActivity.ALLOWED_HOSTS.contains(uri.getHost()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)) {
            // Returning null lets WebView fetch the resource itself; for example, no port or port
            // 443 passes, while :8443, a main-frame request or an unlisted host gets the 403
            // below.
            return null;
        }
        // The 403 has no body stream; main-frame loads other than the UI index always end here.
        return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", BlockedResponse.HEADERS, null);
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        webView.getClass();
        webResourceRequest.getClass();
        Uri url = webResourceRequest.getUrl();
        // Only a main-frame load of the exact UI index URL may proceed inside the WebView.
        if (webResourceRequest.isForMainFrame() && VpnUtils.nullSafeEquals(url.toString(), "https://appassets.androidplatform.net/assets/ui/index.html")) {
            return false;
        }
        // A main-frame navigation the user tapped is handed to openTelegramLink with the full URL;
        // navigations without a gesture, such as redirects or script-driven ones, are dropped.
        if (webResourceRequest.isForMainFrame() && webResourceRequest.hasGesture()) {
            VpnUtils.openTelegramLink(this.activity, url.toString());
        }
        // Returning true cancels the load inside the WebView for every other request.
        return true;
    }
}
