/*
 * Provider that exposes WebView support-library statics, the names of supported features, and a
 * boundary provider created for a given WebView.
 */
package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public interface WebViewFactoryProvider {
    StaticsBoundaryInterface getStatics();
    String[] getWebViewFeatures();
    WebViewProviderBoundaryInterface createWebView(WebView webview);
}
