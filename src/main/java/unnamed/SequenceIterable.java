package unnamed;

import java.util.Iterator;

public final class SequenceIterable implements Iterable {
    public final ContainerSource source;

    public SequenceIterable(ContainerSource containerSource) {
        this.source = containerSource;
    }

    @Override
    public final Iterator iterator() {
        // Each call starts a fresh SourceIterator over the same source.
        return new SourceIterator(this.source);
    }
}
