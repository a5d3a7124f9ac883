package unnamed;

/**
 * A route of the asset loader: the handler for https://appassets.androidplatform.net/assets/ui/.
 * The scheme, host and path check is done by AssetWebViewClient.
 */
public final class PathMatcher {
    public final ActivityHolder handler;

    public PathMatcher(ActivityHolder handler) {
        this.handler = handler;
    }
}
