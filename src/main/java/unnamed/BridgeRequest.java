package unnamed;

/**
 * A validated page request: method name, args JSON text and the id the reply carries.
 */
public final class BridgeRequest {
    public final String method;
    public final String args;
    public final String id;

    public BridgeRequest(String method, String args, String id) {
        this.method = method;
        this.args = args;
        this.id = id;
    }
}
