package unnamed;

import java.util.Iterator;

public final class SequenceIterable implements Iterable {
    public final Sequence source;

    public SequenceIterable(Sequence containerSource) {
        this.source = containerSource;
    }

    @Override
    public final Iterator iterator() {
        // Each call starts a fresh iterator over the same source.
        return this.source.iterator();
    }
}
