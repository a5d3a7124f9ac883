package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Starts a service in the foreground (API 26+; callers check the version).
 */
public abstract class ServiceStarter {
    public static ComponentName start(Context ctx, Intent intent) {
        return ctx.startForegroundService(intent);
    }
}
