/*
 * Set of the WebView provider's feature names, captured once when the class is initialized.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public abstract class FeatureSets {
    public static final HashSet supportedFeatures = new HashSet<>(Arrays.asList(WebViewProviderLoader.provider.getWebViewFeatures()));
}
