/*
 * Gathers notification fields in public members and a bare Notification, then build() copies them
 * into a platform Notification.Builder. The constructor stamps the current time and turns showWhen
 * on, and addFlag bits are read back as builder booleans. Actions become Notification.Action
 * entries in insertion order. Fields must be set before build(), which reads only what is present
 * at that moment.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.ArrayList;

/**
 * Collects the parts of a notification for the "vpn" channel and builds it.
 */
public final class NotificationBuilder {
    public final Context context;
    /** Holds the small icon, the time and the flags. */
    public final Notification notification;
    public int color;
    public CharSequence contentTitle;
    public CharSequence contentText;
    public boolean showWhen;
    public String category;
    public int priority;
    public int visibility;
    public PendingIntent contentIntent;
    public final ArrayList<NotificationAction> actions;

    public NotificationBuilder(Context context) {
        this.context = context;
        this.notification = new Notification();
        // build() passes this to setWhen, so the shown time is construction time unless the field
        // is changed.
        this.notification.when = System.currentTimeMillis();
        this.showWhen = true;
        this.actions = new ArrayList<>();
    }

    // Texts longer than 5120 characters are cut.
    public static CharSequence textOf(CharSequence text) {
        if (text == null) {
            return null;
        }
        // For example, a 6000-character text becomes its first 5120 characters; null stays null.
        return text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    // 2 is ongoing, 8 only alert once and 16 auto cancel.
    public void addFlag(int flag) {
        this.notification.flags |= flag;
    }

    public Notification build() {
        // Channels exist only from API 26, so older builders take no channel id.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, "vpn")
                : new Notification.Builder(context);
        // Example: after addFlag(2) and addFlag(16), flags is 18, giving ongoing and auto cancel
        // but not only-alert-once.
        int flags = notification.flags;
        builder.setWhen(notification.when)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setOngoing((flags & 2) != 0)
                .setOnlyAlertOnce((flags & 8) != 0)
                .setAutoCancel((flags & 16) != 0)
                .setShowWhen(showWhen)
                .setCategory(category)
                .setColor(color)
                .setVisibility(visibility)
                .setPriority(priority);
        for (NotificationAction action : actions) {
            // An icon of 0 means no resource, so the action is built with a null icon.
            Icon icon = action.icon != 0 ? Icon.createWithResource(context, action.icon) : null;
            Notification.Action.Builder actionBuilder = new Notification.Action.Builder(icon, action.title, action.actionIntent);
            // These builder calls exist only from API 28 and 29, so each is guarded by its
            // version.
            if (Build.VERSION.SDK_INT >= 28) {
                ApiCompat.setNoSemanticAction(actionBuilder);
            }
            if (Build.VERSION.SDK_INT >= 29) {
                NotificationHelper.disableContextual(actionBuilder);
            }
            builder.addAction(actionBuilder.build());
        }
        if (Build.VERSION.SDK_INT >= 29) {
            NotificationHelper.allowContextualActions(builder);
            NotificationHelper.clearBubbleMetadata(builder);
        }
        return builder.build();
    }
}
