/*
 * Wraps a Sequence so it can be iterated at most once: the first iterator() call takes the source
 * out of an AtomicReference, and later calls find null and reach illegalState.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceSequence implements Sequence {
    public final AtomicReference reference;

    public OnceSequence(Sequence sequence) {
        this.reference = new AtomicReference(sequence);
    }

    @Override
    public final Iterator iterator() {
        // getAndSet makes the hand-off atomic, so two threads racing on iterator() cannot both get
        // the source.
        Sequence sequence = (Sequence) this.reference.getAndSet(null);
        if (sequence != null) {
            return sequence.iterator();
        }
        RootInsetsListener.illegalState("This sequence can be consumed only once.");
        return null;
    }
}
