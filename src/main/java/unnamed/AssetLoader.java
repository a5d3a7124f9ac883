package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The routes (PathMatcher) that AssetWebViewClient walks to serve bundled assets.
 */
public final class AssetLoader {
    /** Response headers for served assets; none are added. */
    public static final Map<String, String> DEFAULT_HEADERS = new HashMap<>();
    public final ArrayList matchers;

    public AssetLoader(ArrayList routes) {
        this.matchers = routes;
    }
}
