package unnamed;

/**
 * Thrown when a late-initialized property is read before it was set.
 */
public final class UninitializedException extends RuntimeException {
    public UninitializedException(String message) {
        super(message);
    }
}
