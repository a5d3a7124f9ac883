package unnamed;

import java.util.Iterator;

/**
 * The index ranges of the parts of input between the delimiters that getNextMatch finds,
 * searching from index 0. A positive limit caps the number of parts; the last part then holds the
 * rest of the input.
 */
public final class DelimitedRangeSequence implements Sequence {
    public final CharSequence input;
    public final int limit;
    public final MultiFunction getNextMatch;

    public DelimitedRangeSequence(CharSequence input, int limit, MultiFunction getNextMatch) {
        this.input = input;
        this.limit = limit;
        this.getNextMatch = getNextMatch;
    }

    @Override
    public final Iterator iterator() {
        return new SourceIterator(this);
    }
}
