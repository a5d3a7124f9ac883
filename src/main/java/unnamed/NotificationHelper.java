/*
 * Thin wrappers over Android calls: two start the service in the foreground with notification id
 * 1, and the rest each set one builder option.
 */
package unnamed;

import android.app.Notification;

import com.ellalix.vpn.App;
import com.ellalix.vpn.FlexVpnService;

public abstract class NotificationHelper {
    public static String packageNameOf(App app) {
        return app.getOpPackageName();
    }

    public static void startForegroundWithTypes(FlexVpnService service, Notification notif, int notifType) {
        // Types 0 and -1 pass through; others keep only bits 0-11 and bit 30, e.g. 0x1001 becomes
        // 0x001.
        if (notifType != 0 && notifType != -1) {
            service.startForeground(1, notif, notifType & 0x40000fff);
        } else {
            service.startForeground(1, notif, notifType);
        }
    }

    public static void startForegroundCompat(FlexVpnService service, Notification notif, int notifType) {
        // Here only the low 8 bits survive, e.g. 0x401 becomes 0x01.
        if (notifType != 0 && notifType != -1) {
            service.startForeground(1, notif, notifType & 255);
        } else {
            service.startForeground(1, notif, notifType);
        }
    }

    public static void allowContextualActions(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void disableContextual(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }

    /**
     * Passing null removes any bubble metadata.
     */
    public static void clearBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }
}
