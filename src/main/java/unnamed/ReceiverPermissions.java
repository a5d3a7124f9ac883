package unnamed;

import android.content.Context;

/**
 * The signature permission that keeps the app's own broadcasts private below API 33.
 */
public abstract class ReceiverPermissions {
    public static String permissionFor(Context context) {
        return context.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
