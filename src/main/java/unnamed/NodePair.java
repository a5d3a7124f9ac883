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

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NodePair)) {
            return false;
        }
        NodePair pair = (NodePair) other;
        return VpnUtils.nullSafeEquals(first, pair.first) && VpnUtils.nullSafeEquals(second, pair.second);
    }

    @Override
    public int hashCode() {
        return (first == null ? 0 : first.hashCode()) * 31 + (second == null ? 0 : second.hashCode());
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
