package unnamed;

/**
 * A connect failure whose message is shown to the user as is.
 */
public final class VpnException extends Exception {
    public VpnException(String message) {
        super(message);
    }
}
