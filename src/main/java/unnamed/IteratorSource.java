package unnamed;

import java.util.Iterator;

// Kind 0 iterates through a SourceIterator; any other kind wraps an existing iterator.
public final class IteratorSource implements ItemSequence {
    public final int kind;
    public final Object source;

    public IteratorSource(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                return new SourceIterator(this);
            default:
                // Every call returns the same wrapped iterator, so iteration state is shared
                // between callers.
                return (Iterator) source;
        }
    }
}
