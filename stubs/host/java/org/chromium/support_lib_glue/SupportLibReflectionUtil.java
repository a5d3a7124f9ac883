// Stand-in for the WebView APK's support-library glue (org.chromium.support_lib_glue, shipped inside
// Android System WebView / Chrome), the other side of androidx.webkit's boundary interfaces.
// MainActivity's provider lookup (FileUtils.loadProviderFactory) finds this class through
// WebView.getWebViewClassLoader(), which host.ShadowGlueWebView hands out under Robolectric.
// As in the real glue, every object crosses the boundary as an InvocationHandler that calls the
// method of the same name on the glue object, and the app's handlers are called through proxies of
// the boundary interfaces. Host side (the start, tests): postMessage() plays a page posting on a
// registered listener object; replies keeps what the app posted back, in order.
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
    /** The features this WebView reports: those of a current WebView that the app asks about. */
    public static final String[] SUPPORTED_FEATURES = {
            "WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER", "PROVIDER_WEAKLY_REF_WEBVIEW"};

    /** Every message the app posted back through any reply proxy, in order. */
    public static final List<String> replies = Collections.synchronizedList(new ArrayList<String>());

    static final Map<WebView, SupportLibWebView> webViews = new WeakHashMap<>();

    private SupportLibReflectionUtil() {
    }

    /** The entry point androidx.webkit calls by reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        return createInvocationHandlerFor(new SupportLibFactory());
    }

    /** Wraps a glue object for the boundary: each call runs the glue method of the same name and parameters. */
    public static InvocationHandler createInvocationHandlerFor(final Object delegate) {
        if (delegate == null) {
            return null;
        }
        return new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    return delegate.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(delegate, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        };
    }

    /** Calls an app-side handler through the boundary interface, as the glue does. */
    public static <T> T castToSuppLibClass(Class<T> boundary, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return boundary.cast(Proxy.newProxyInstance(boundary.getClassLoader(), new Class[]{boundary}, handler));
    }

    /**
     * The page in view's main frame calls jsObjectName.postMessage(data). The frame's origin is
     * that of the WebView's current URL. Returns the reply proxy the app got, or null when the page
     * has no such object (no listener under that name, or its origin matches none of the rules).
     */
    public static ReplyProxy postMessage(WebView view, String jsObjectName, String data) {
        return postMessage(view, jsObjectName, data, originOf(view.getUrl()), true);
    }

    /** The same from a frame at sourceOrigin; isMainFrame false for a sub-frame. */
    public static ReplyProxy postMessage(WebView view, String jsObjectName, String data, String sourceOrigin, boolean isMainFrame) {
        Listener listener = listenerFor(view, jsObjectName, sourceOrigin);
        if (listener == null) {
            return null;
        }
        ReplyProxy reply = listener.replyProxy(sourceOrigin, isMainFrame);
        WebMessageListenerBoundaryInterface app = castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler);
        app.onPostMessage(view, createInvocationHandlerFor(new WebMessage(data)), Uri.parse(sourceOrigin), isMainFrame,
                createInvocationHandlerFor(reply));
        return reply;
    }

    /** The listener registered on view under jsObjectName whose rules allow sourceOrigin, or null. */
    public static Listener listenerFor(WebView view, String jsObjectName, String sourceOrigin) {
        SupportLibWebView glue;
        synchronized (webViews) {
            glue = webViews.get(view);
        }
        if (glue == null || sourceOrigin == null) {
            return null;
        }
        Listener listener = glue.listeners.get(jsObjectName);
        if (listener == null || !listener.allows(sourceOrigin)) {
            return null;
        }
        return listener;
    }

    /** scheme://host[:port] of a URL, the port only when it is not the scheme's default; null for other URLs. */
    public static String originOf(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return null;
        }
        scheme = scheme.toLowerCase(Locale.ROOT);
        int port = uri.getPort();
        String origin = scheme + "://" + host.toLowerCase(Locale.ROOT);
        return port == -1 || port == defaultPort(scheme) ? origin : origin + ":" + port;
    }

    static int defaultPort(String scheme) {
        return "https".equals(scheme) ? 443 : "http".equals(scheme) ? 80 : -1;
    }

    /** WebViewProviderFactoryBoundaryInterface: one per WebView APK. */
    public static final class SupportLibFactory {
        public String[] getSupportedFeatures() {
            return SUPPORTED_FEATURES.clone();
        }

        public InvocationHandler createWebView(WebView webView) {
            SupportLibWebView glue;
            synchronized (webViews) {
                glue = webViews.get(webView);
                if (glue == null) {
                    glue = new SupportLibWebView();
                    webViews.put(webView, glue);
                }
            }
            return createInvocationHandlerFor(glue);
        }

        public InvocationHandler getStatics() {
            return createInvocationHandlerFor(new Object());
        }
    }

    /** WebViewProviderBoundaryInterface: the glue's side of one WebView. */
    public static final class SupportLibWebView {
        final Map<String, Listener> listeners = Collections.synchronizedMap(new LinkedHashMap<String, Listener>());

        public void addWebMessageListener(String jsObjectName, String[] allowedOriginRules, InvocationHandler listener) {
            if (listeners.containsKey(jsObjectName)) {
                throw new IllegalArgumentException(jsObjectName + " was added already");
            }
            listeners.put(jsObjectName, new Listener(allowedOriginRules.clone(), listener));
        }
    }

    /** A registered listener: its origin rules, the app's handler and the reply proxy per frame. */
    public static final class Listener {
        public final String[] rules;
        public final InvocationHandler handler;
        final Map<String, ReplyProxy> replyProxies = new LinkedHashMap<>();

        Listener(String[] rules, InvocationHandler handler) {
            this.rules = rules;
            this.handler = handler;
        }

        /** One reply proxy per frame, as the WebView keeps one per injected object. */
        synchronized ReplyProxy replyProxy(String origin, boolean isMainFrame) {
            String key = origin + (isMainFrame ? " main" : " sub");
            ReplyProxy reply = replyProxies.get(key);
            if (reply == null) {
                reply = new ReplyProxy();
                replyProxies.put(key, reply);
            }
            return reply;
        }

        /** Rule "*" allows every origin; else scheme and port must match, the host exactly or under "*.". */
        public boolean allows(String origin) {
            Uri o = Uri.parse(origin);
            if (o.getScheme() == null || o.getHost() == null) {
                return false;
            }
            String scheme = o.getScheme().toLowerCase(Locale.ROOT);
            String host = o.getHost().toLowerCase(Locale.ROOT);
            int port = o.getPort() == -1 ? defaultPort(scheme) : o.getPort();
            for (String rule : rules) {
                if (rule.equals("*")) {
                    return true;
                }
                int sep = rule.indexOf("://");
                String ruleScheme = rule.substring(0, sep).toLowerCase(Locale.ROOT);
                String rest = rule.substring(sep + 3).toLowerCase(Locale.ROOT);
                int colon = rest.lastIndexOf(':');
                String ruleHost = colon < 0 ? rest : rest.substring(0, colon);
                int rulePort = colon < 0 ? defaultPort(ruleScheme) : Integer.parseInt(rest.substring(colon + 1));
                boolean hostMatches = ruleHost.startsWith("*.") ? host.endsWith(ruleHost.substring(1)) : host.equals(ruleHost);
                if (ruleScheme.equals(scheme) && hostMatches && rulePort == port) {
                    return true;
                }
            }
            return false;
        }
    }

    /** WebMessageBoundaryInterface: a string message without ports. */
    public static final class WebMessage {
        final String data;

        WebMessage(String data) {
            this.data = data;
        }

        public String[] getSupportedFeatures() {
            return SUPPORTED_FEATURES.clone();
        }

        public String getData() {
            return data;
        }

        public InvocationHandler getMessagePayload() {
            return createInvocationHandlerFor(new StringPayload(data));
        }

        public InvocationHandler[] getPorts() {
            return new InvocationHandler[0];
        }
    }

    /** WebMessagePayloadBoundaryInterface of type 0, a string. */
    public static final class StringPayload {
        final String text;

        StringPayload(String text) {
            this.text = text;
        }

        public String[] getSupportedFeatures() {
            return SUPPORTED_FEATURES.clone();
        }

        public int getType() {
            return 0;
        }

        public String getAsString() {
            return text;
        }
    }

    /** JsReplyProxyBoundaryInterface: keeps what the app posts to the page, and the app's peer. */
    public static final class ReplyProxy {
        Object peer;

        public void postMessage(String message) {
            replies.add(message);
        }

        public synchronized Object getOrCreatePeer(Callable<Object> creationCallable) {
            if (peer == null) {
                try {
                    peer = creationCallable.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return peer;
        }
    }
}
