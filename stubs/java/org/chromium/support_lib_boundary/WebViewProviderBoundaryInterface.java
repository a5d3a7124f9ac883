// Stand-in for org.chromium.support_lib_boundary (bundled in androidx.webkit): only the members the app calls.
// It must be packaged in the APK under this exact name; the WebView APK resolves calls by the declaring interface.
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderBoundaryInterface {
    void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, InvocationHandler listener);
}
