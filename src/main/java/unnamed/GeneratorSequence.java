package unnamed;

import java.util.Iterator;

/**
 * Starts with the value held by start and gets each next value by passing the previous one to
 * transformer, until that returns null.
 */
public final class GeneratorSequence implements Sequence {
    public final ActivityHolder start;
    public final Transformer transformer;

    public GeneratorSequence(ActivityHolder start, Transformer transformer) {
        this.start = start;
        this.transformer = transformer;
    }

    @Override
    public final Iterator iterator() {
        return new ChainIterator(this);
    }
}
