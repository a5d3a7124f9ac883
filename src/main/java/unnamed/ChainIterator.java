/*
 * Yields elements lazily. The first element is the owner's start value, and each later one comes
 * from the owner's transformer applied to the previous element. The first null ends the iteration.
 * Both hasNext and next pull a new element only while state is negative, so calling hasNext
 * repeatedly never skips one.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ChainIterator implements Iterator {
    public final GeneratorSequence owner;
    public int state = -2; // -2=start, -1=needs next, 0=done, 1=has value
    public Object value;

    public ChainIterator(GeneratorSequence owner) {
        this.owner = owner;
    }

    public void advance() {
        Object next;
        if (state == -2) {
            next = owner.start.value;
        } else {
            next = owner.transformer.transform(value);
        }
        value = next;
        state = next == null ? 0 : 1;
    }

    @Override
    public boolean hasNext() {
        if (state < 0) advance();
        return state == 1;
    }

    @Override
    public Object next() {
        if (state < 0) advance();
        if (state == 0) throw new NoSuchElementException();
        Object result = value;
        // Setting -1 here, instead of advancing, defers the transformer call until the caller asks
        // for the following element.
        state = -1;
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
