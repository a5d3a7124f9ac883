// Stand-in for the WebView host (the Android System WebView APK) under Robolectric: WebView's class
// loader is the one that holds the support-library glue (org.chromium.support_lib_glue), so the app's
// provider lookup finds it, and every script the app evaluates (its __fxEvt events, __fxBack) is kept
// in order. No page runs: the host plays the page through SupportLibReflectionUtil.postMessage.
// Named in src/test/resources/robolectric.properties.
package host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {
    private final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());
    private final List<ValueCallback<String>> callbacks = Collections.synchronizedList(new ArrayList<ValueCallback<String>>());

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) {
            scripts.add(script);
            callbacks.add(callback);
        }
        super.evaluateJavascript(script, callback);
    }

    /** Every script evaluated on this WebView, in order. */
    public List<String> getEvaluatedScripts() {
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }

    /** The result callback given with the script at index (null when none was given). */
    public ValueCallback<String> getEvaluatedCallback(int index) {
        return callbacks.get(index);
    }
}
