package unnamed;

import java.util.Iterator;

// Every kind wraps an existing iterator; only kind 1 is ever constructed.
public final class IteratorSource implements Sequence {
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
            default:
                // Every call returns the same wrapped iterator, so iteration state is shared
                // between callers.
                return (Iterator) source;
        }
    }
}
