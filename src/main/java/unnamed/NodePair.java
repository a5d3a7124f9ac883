package unnamed;

/**
 * An immutable pair of two values.
 */
public final class NodePair {
    public final Object first;
    public final Object second;

    public NodePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
