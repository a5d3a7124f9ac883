/*
 * Iterates the ints from start to end inclusive by step; hasMore records whether a value remains
 * and current holds the next one.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator {
    public final int step;
    public final int end;
    public boolean hasMore;
    public int current;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        // A positive step needs start <= end, otherwise start >= end; an empty range parks current
        // at end.
        this.hasMore = step > 0 ? start <= end : start >= end;
        this.current = this.hasMore ? start : end;
    }

    @Override
    public final boolean hasNext() {
        return hasMore;
    }

    @Override
    public final Object next() {
        return nextInt();
    }

    public final int nextInt() {
        int value = current;
        // Hitting end returns it as the last value, or throws once hasMore has been cleared.
        if (value == end) {
            if (!hasMore) throw new NoSuchElementException();
            hasMore = false;
        } else {
            current = step + value;
        }
        return value;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
