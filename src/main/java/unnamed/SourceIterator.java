package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields one IntRange per part of a DelimitedRangeSequence. For "a,,b" split at ',' it gives
 * [0,0], [2,1] (empty) and [3,3].
 */
public final class SourceIterator implements Iterator {
    public final DelimitedRangeSequence sequence;
    public int nextState = -1; // -1=not computed, 0=done, 1=has item
    public int currentStartIndex;
    public int nextSearchIndex;
    public IntRange nextItem;
    public int counter;

    public SourceIterator(DelimitedRangeSequence sequence) {
        this.sequence = sequence;
    }

    public final void calcNext() {
        if (nextSearchIndex < 0) {
            nextState = 0;
            nextItem = null;
            return;
        }
        CharSequence input = sequence.input;
        int length = input.length();
        if ((sequence.limit > 0 && ++counter >= sequence.limit) || nextSearchIndex > length) {
            // The last allowed part takes the rest of the input.
            nextItem = new IntRange(currentStartIndex, length - 1);
            nextSearchIndex = -1;
        } else {
            NodePair match = (NodePair) sequence.getNextMatch.invoke(input, Integer.valueOf(nextSearchIndex));
            if (match == null) {
                nextItem = new IntRange(currentStartIndex, length - 1);
                nextSearchIndex = -1;
            } else {
                int index = ((Integer) match.first).intValue();
                int delimiterLength = ((Integer) match.second).intValue();
                nextItem = new IntRange(currentStartIndex, index - 1);
                currentStartIndex = index + delimiterLength;
                // An empty delimiter would match at the same place again, so the search moves on.
                nextSearchIndex = currentStartIndex + (delimiterLength == 0 ? 1 : 0);
            }
        }
        nextState = 1;
    }

    @Override
    public final boolean hasNext() {
        if (nextState == -1) {
            calcNext();
        }
        return nextState == 1;
    }

    @Override
    public final Object next() {
        if (nextState == -1) {
            calcNext();
        }
        if (nextState == 0) {
            throw new NoSuchElementException();
        }
        IntRange result = nextItem;
        nextItem = null;
        nextState = -1;
        return result;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
