package unnamed;

import java.util.Comparator;

/**
 * Orders NodePair(timestamp, line) entries by timestamp, oldest first; a null timestamp sorts
 * first.
 */
public final class TimestampComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        Comparable a = (Comparable) ((NodePair) first).first;
        Comparable b = (Comparable) ((NodePair) second).first;
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }
}
