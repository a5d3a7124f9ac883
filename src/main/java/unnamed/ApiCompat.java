/*
 * Static pass-through helpers that call newer framework methods on PackageInfo, Icon,
 * DisplayCutout and Notification.Action.Builder. Icon arguments are typed as Object and cast
 * inside, so callers never need an Icon reference; passing anything other than an Icon throws
 * ClassCastException.
 */
package unnamed;

import android.app.Notification;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.view.DisplayCutout;

public abstract class ApiCompat {
    public static long getLongVersionCode(PackageInfo packageInfo) {
        return packageInfo.getLongVersionCode();
    }

    public static int getIconResId(Object icon) {
        return ((Icon) icon).getResId();
    }

    public static String getIconResPackage(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    public static int getSafeInsetBottom(DisplayCutout cutout) {
        return cutout.getSafeInsetBottom();
    }

    public static int getSafeInsetLeft(DisplayCutout cutout) {
        return cutout.getSafeInsetLeft();
    }

    public static int getSafeInsetRight(DisplayCutout cutout) {
        return cutout.getSafeInsetRight();
    }

    public static int getSafeInsetTop(DisplayCutout cutout) {
        return cutout.getSafeInsetTop();
    }

    public static Uri getIconUri(Object icon) {
        return ((Icon) icon).getUri();
    }

    /**
     * Semantic action 0 is the framework's SEMANTIC_ACTION_NONE value, so the built action carries
     * no semantic meaning.
     */
    public static void setNoSemanticAction(Notification.Action.Builder action) {
        action.setSemanticAction(0);
    }
}
