/*
 * Registers a back callback with the platform dispatcher at default priority; the dispatcher API
 * exists only from API 33.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * API 33+ back handling.
 */
public abstract class BackCallbackRegistrar {
    public static void register(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
