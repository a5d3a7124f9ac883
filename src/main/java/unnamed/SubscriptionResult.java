package unnamed;

import org.json.JSONArray;

/**
 * The outcome of a subscription lookup: the server list, whether it is the saved copy, and the
 * last error text.
 */
public final class SubscriptionResult {
    public final boolean success;
    public final JSONArray servers;
    public final boolean cached;
    public final String error;

    public SubscriptionResult(boolean success, JSONArray servers, boolean cached, String error) {
        this.success = success;
        this.servers = servers;
        this.cached = cached;
        this.error = error;
    }
}
