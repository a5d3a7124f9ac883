package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers of the local 403 "Forbidden" response for blocked requests; none are added.
 */
public abstract class BlockedResponse {
    public static final Map<String, String> HEADERS = new HashMap<>();
}
