/*
 * Pairs a tag string with a JSON array of outbounds and keeps both references exactly as given.
 */
package unnamed;

import org.json.JSONArray;

public final class JsonPayload {
    public final String tag;
    public final JSONArray outbounds;

    public JsonPayload(String tag, JSONArray outbounds) {
        this.tag = tag;
        this.outbounds = outbounds;
    }
}
