package unnamed;

import android.webkit.WebView;

import java.util.WeakHashMap;

public abstract class WebViewPackageUtil {
    /**
     * One provider holder per WebView; an entry goes away with its WebView.
     */
    public static final WeakHashMap<WebView, WebViewProviderHolder> providerCache = new WeakHashMap<>();
}
