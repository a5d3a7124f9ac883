/*
 * Index-based iterator over a Bucket's keys (type 0), a Bucket's values (type 1) or an ArraySet's
 * values array (type 2). It walks index from 0 up to end. remove() deletes the element just
 * returned from the container, steps index back and shrinks end, so the walk continues at the same
 * slot.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ContainerIterator implements Iterator {
    public int end;
    public int index;
    public boolean canRemove;
    public int type;
    public Object container;

    public ContainerIterator(ArraySet set) {
        this(set.size);
        this.type = 2;
        this.container = set;
    }

    public ContainerIterator(Bucket bucket, int i) {
        this(bucket.size);
        this.type = i;
        switch (i) {
            case 1:
                this.container = bucket;
                return;
            default:
                this.container = bucket;
                return;
        }
    }

    /**
     * end is the container's size when the iterator is built and changes only through remove(), so
     * changes made to the container by other code are not reflected in the walk.
     */
    public ContainerIterator(int i) {
        this.end = i;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.end;
    }

    @Override
    public final Object next() {
        Object values;
        if (hasNext()) {
            int i = this.index;
            switch (this.type) {
                case 0:
                    values = ((Bucket) this.container).keyAt(i);
                    break;
                case 1:
                    values = ((Bucket) this.container).valueAt(i);
                    break;
                default:
                    values = ((ArraySet) this.container).values[i];
                    break;
            }
            this.index++;
            // canRemove allows one remove() after each next().
            this.canRemove = true;
            return values;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        if (this.canRemove) {
            // Example: after next() returned slot 2, index is 3; remove() sets it back to 2,
            // deletes slot 2, and the following next() reads slot 2 again, while end drops by one
            // to match the smaller container.
            this.index--;
            switch (this.type) {
                case 0:
                    ((Bucket) this.container).removeAt(this.index);
                    break;
                case 1:
                    ((Bucket) this.container).removeAt(this.index);
                    break;
                default:
                    ((ArraySet) this.container).removeAt(this.index);
                    break;
            }
            this.end--;
            this.canRemove = false;
            return;
        }
        // Calling remove() before any next(), or twice in a row, reaches illegalState.
        RootInsetsListener.illegalState("Call next() before removing an element.");
    }
}
