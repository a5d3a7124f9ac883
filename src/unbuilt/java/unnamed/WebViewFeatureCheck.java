/*
 * Feature check whose result depends on the feature number given at construction. Number 0 needs
 * super.b() plus a minimum version of the current WebView package. Number 1 needs super.b(), the
 * MULTI_PROCESS flag and the WebView factory reporting multi-process mode. Any other number needs
 * the MULTI_PROFILE flag and then defers to super.b().
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;

public final class WebViewFeatureCheck extends p {
    public final int feature;

    public WebViewFeatureCheck(int name, String label, String detail) {
        // The superclass always receives 2 as its first argument, together with the label and
        // detail.
        super(2, label, detail);
        this.feature = name;
    }

    @Override
    public final boolean b() {
        int feature = this.feature;
        boolean supported = false;
        switch (feature) {
            case 0:
                if (super.b()) {
                    PackageInfo currentWebViewPackage;
                    // API 26 and later expose the current WebView package directly. Older releases
                    // read it through WebViewPackageUtil, whose reflective exceptions leave the
                    // package null.
                    if (Build.VERSION.SDK_INT >= 26) {
                        currentWebViewPackage = WebView.getCurrentWebViewPackage();
                    } else {
                        currentWebViewPackage = null;
                        try {
                            currentWebViewPackage = WebViewPackageUtil.getLoadedPackageInfo();
                        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                            // Without package info the feature counts as unsupported
                        }
                    }
                    // Requires a minimum WebView version
                    if (currentWebViewPackage != null && (Build.VERSION.SDK_INT >= 28 ? ApiCompat.getLongVersionCode(currentWebViewPackage)
                            : currentWebViewPackage.versionCode) >= 636700000L) {
                        // Reached only with non-null package info whose version code meets the
                        // threshold; the code is the long one on API 28 and later, and the int
                        // versionCode before that.
                        supported = true;
                    }
                }
                return supported;
            case 1:
                if (super.b() && FeatureFlags.isEnabled("MULTI_PROCESS")) {
                    // With the flag enabled but FeatureFlags.MULTI_PROCESS.b() false, the method
                    // throws instead of returning false.
                    if (!FeatureFlags.MULTI_PROCESS.b()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    supported = WebViewGlue.factory.getStatics().isMultiProcessEnabled();
                }
                return supported;
            default:
                // supported is still false here, so the result is false without MULTI_PROFILE.
                return FeatureFlags.isEnabled("MULTI_PROFILE") ? super.b() : supported;
        }
    }
}
