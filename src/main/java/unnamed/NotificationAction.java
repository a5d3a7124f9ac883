package unnamed;

import android.app.PendingIntent;

/**
 * The notification's "Disconnect" button; the intent is the service's DISCONNECT intent.
 */
public final class NotificationAction {
    public final int icon;
    public final CharSequence title;
    public final PendingIntent actionIntent;

    public NotificationAction(PendingIntent actionIntent) {
        this.icon = 0;
        this.title = "Отключить";
        this.actionIntent = actionIntent;
    }
}
