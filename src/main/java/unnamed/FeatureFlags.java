package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The WebView features the app asks about. None of them has a framework API, so each is
 * supported only when the WebView APK reports it (FeatureSets).
 */
public abstract class FeatureFlags {
    /** WEB_MESSAGE_LISTENER, the check before addWebMessageListener. */
    public static final FeatureFlag WEB_MESSAGE_LISTENER = new NoFramework("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER");
    /** The same WEB_MESSAGE_LISTENER flag, checked before replying to the page. */
    public static final FeatureFlag REPLY_POST_MESSAGE = WEB_MESSAGE_LISTENER;
    /** Decides whether the per-WebView provider holder is cached. */
    public static final FeatureFlag PROVIDER_WEAKLY_REF_WEBVIEW = new NoFramework("PROVIDER_WEAKLY_REF_WEBVIEW", "PROVIDER_WEAKLY_REF_WEBVIEW");
    public static final FeatureFlag MESSAGE_PAYLOAD = new NoFramework("WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER");

    /**
     * True if any flag with this public name is supported; a name no flag has throws.
     */
    public static boolean isSupported(String name) {
        ArrayList matches = new ArrayList();
        Iterator iterator = FeatureFlag.registry.iterator();
        while (iterator.hasNext()) {
            FeatureFlag flag = (FeatureFlag) iterator.next();
            if (flag.key.equals(name)) {
                matches.add(flag);
            }
        }
        if (matches.isEmpty()) {
            throw new RuntimeException("Unknown feature " + name);
        }
        for (int i = 0; i < matches.size(); i++) {
            if (((FeatureFlag) matches.get(i)).isSupported()) {
                return true;
            }
        }
        return false;
    }

    /** A feature with no framework equivalent. */
    public static final class NoFramework extends FeatureFlag {
        public NoFramework(String key, String devKey) {
            super(key, devKey);
        }

        @Override // unnamed.FeatureFlag
        public final boolean isAvailable() {
            return false;
        }
    }
}
