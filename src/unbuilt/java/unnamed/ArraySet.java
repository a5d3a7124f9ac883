/*
 * Stores a set of objects in two parallel arrays, each element's hash in hashes and the element
 * itself in values at the same index, with count marking how many leading slots are used. Lookups
 * go through CharMatcher.indexOf, and add turns its negative result into an insertion slot, so
 * entries stay in hash order. add and removeAt grow and shrink the arrays, addAll and retainAll
 * build on them, and iteration is handed to ContainerIterator. Mutating methods compare count
 * before and after resizing and throw ConcurrentModificationException when it changed in between.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;

// Set backed by a sorted array of hashes and a parallel array of values.
public final class ArraySet implements Collection, Set {
    public int[] hashes = CharMatcher.EMPTY_HASHES;
    public Object[] values = CharMatcher.EMPTY_VALUES;
    public int count;

    @Override
    public final int size() {
        return count;
    }

    @Override
    public final boolean isEmpty() {
        return count <= 0;
    }

    @Override
    public final boolean contains(Object element) {
        // null is looked up with hash 0, the same hash add stores for it.
        int index = element == null ? CharMatcher.indexOf(this, null, 0) : CharMatcher.indexOf(this, element, element.hashCode());
        return index >= 0;
    }

    @Override
    public final boolean add(Object element) {
        int index, hash;
        if (element == null) {
            hash = 0;
            index = CharMatcher.indexOf(this, null, 0);
        } else {
            hash = element.hashCode();
            index = CharMatcher.indexOf(this, element, hash);
        }
        if (index >= 0) {
            return false;
        }

        int oldCount = count;
        int oldHashSize = hashes.length;
        // A miss comes back as the complement of the insertion slot, e.g. -3 becomes 2.
        index = ~index;

        // Grows only when full: counts below 4 get capacity 4, 4 to 7 get 8, and from 8 up the
        // capacity grows by half, e.g. 8 to 12 and 12 to 18.
        if (oldCount >= oldHashSize) {
            int newSize = 8;
            if (oldCount >= 8) {
                newSize = oldCount + (oldCount >> 1);
            } else if (oldCount < 4) {
                newSize = 4;
            }
            int[] oldHashes = hashes;
            Object[] oldValues = values;

            hashes = new int[newSize];
            values = new Object[newSize];

            // count is re-read after allocation; if it changed meanwhile the copied arrays would
            // be stale, so the add aborts.
            if (oldCount != count) {
                throw new ConcurrentModificationException();
            }

            if (hashes.length != 0) {
                ArrayCopies.copyInts(oldHashes, hashes, 0, 0, oldHashes.length);
                ArrayCopies.copyObjectsWithOffset(oldValues, values, 0, oldValues.length, 6);
            }
        }

        // Inserting before the end moves the tail one slot right to free index and keep hash
        // order.
        if (index < oldCount) {
            int[] hashes = this.hashes;
            ArrayCopies.copyInts(hashes, hashes, index + 1, index, oldCount);
            Object[] values = this.values;
            ArrayCopies.copyObjects(values, values, index + 1, index, oldCount);
        }
        if (oldCount != count || index >= hashes.length) {
            throw new ConcurrentModificationException();
        }
        hashes[index] = hash;
        values[index] = element;
        count++;
        return true;
    }

    @Override
    public final boolean remove(Object element) {
        int index = element == null ? CharMatcher.indexOf(this, null, 0) : CharMatcher.indexOf(this, element, element.hashCode());
        if (index >= 0) {
            removeAt(index);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean addAll(Collection elements) {
        // Pre-sizes for the case where every incoming element is new, so duplicates leave spare
        // capacity; elements are then added one by one, and the result is true if at least one was
        // new.
        int targetCapacity = elements.size() + count;
        int oldCount = count;
        int oldSize = hashes.length;
        if (oldSize < targetCapacity) {
            int[] oldHashes = hashes;
            Object[] oldValues = values;

            hashes = new int[targetCapacity];
            values = new Object[targetCapacity];

            if (oldCount > 0) {
                ArrayCopies.copyInts(oldHashes, hashes, 0, 0, oldCount);
                ArrayCopies.copyObjectsWithOffset(oldValues, values, 0, count, 6);
            }
        }
        if (count != oldCount) {
            throw new ConcurrentModificationException();
        }

        boolean modified = false;
        Iterator iterator = elements.iterator();
        while (iterator.hasNext()) {
            modified |= add(iterator.next());
        }
        return modified;
    }

    @Override
    public final boolean removeAll(Collection elements) {
        boolean modified = false;
        Iterator iterator = elements.iterator();
        while (iterator.hasNext()) {
            modified |= remove(iterator.next());
        }
        return modified;
    }

    private void removeAt(int index) {
        int oldSize = count;
        Object oldValue = values[index];
        // Removing the only element drops to the shared empty arrays through clear.
        if (oldSize <= 1) {
            clear();
        } else {
            int newSize = oldSize - 1;
            // Shrink the backing arrays once they are less than a third full.
            if (hashes.length > 8 && oldSize < hashes.length / 3) {
                // New capacity is 8 for up to 8 elements, otherwise the size plus half: with
                // capacity 30 and 9 elements, 9 is below 10, so the arrays shrink to 13.
                int n = oldSize > 8 ? oldSize + (oldSize >> 1) : 8;
                int[] oldHashes = hashes;
                Object[] oldValues = values;

                hashes = new int[n];
                values = new Object[n];

                // Copies the entries before index, then those after it one slot further left, so
                // the removed entry is left out of the new arrays.
                if (index > 0) {
                    ArrayCopies.copyInts(oldHashes, hashes, 0, 0, index);
                    ArrayCopies.copyObjectsWithOffset(oldValues, values, 0, index, 6);
                }
                if (index < newSize) {
                    ArrayCopies.copyInts(oldHashes, hashes, index, index + 1, oldSize);
                    ArrayCopies.copyObjects(oldValues, values, index, index + 1, oldSize);
                }
            } else {
                if (index < newSize) {
                    ArrayCopies.copyInts(hashes, hashes, index, index + 1, oldSize);
                    Object[] currentValues = values;
                    ArrayCopies.copyObjects(currentValues, currentValues, index, index + 1, oldSize);
                }
                // After the in-place shift the last used value slot holds a duplicate reference,
                // so it is cleared; the stale hash lies beyond count and is never read.
                values[newSize] = null;
            }
            if (oldSize != count) {
                throw new ConcurrentModificationException();
            }
            count = newSize;
        }
    }

    @Override
    public final void clear() {
        int oldSize = count;
        if (oldSize != 0) {
            hashes = CharMatcher.EMPTY_HASHES;
            values = CharMatcher.EMPTY_VALUES;
            count = 0;
            oldSize = 0;
        }
        if (oldSize != 0) {
            throw new ConcurrentModificationException();
        }
    }

    @Override
    public final boolean retainAll(Collection elements) {
        boolean modified = false;
        // Walks from the end so each removal shifts only entries already checked.
        for (int index = count - 1; -1 < index; index--) {
            if (!CollectionUtils.contains(elements, values[index])) {
                removeAt(index);
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public final boolean containsAll(Collection elements) {
        Iterator iterator = elements.iterator();
        while (iterator.hasNext()) {
            if (!contains(iterator.next())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final Iterator iterator() {
        return new ContainerIterator(this);
    }

    @Override
    public final Object[] toArray() {
        return ArrayCopies.copyRange(values, 0, count);
    }

    @Override
    public final Object[] toArray(Object[] array) {
        int capacity = count;
        if (array.length < capacity) {
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), capacity);
        } else if (array.length > capacity) {
            // A larger array gets null right after the copied elements, as the Collection contract
            // asks.
            array[capacity] = null;
        }
        ArrayCopies.copyObjects(values, array, 0, 0, count);
        return array;
    }

    @Override
    public final String toString() {
        if (isEmpty()) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder(14 * count);
        builder.append('{');
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            Object element = values[i];
            // An element that is the set itself prints as "(this Set)" instead of recursing
            // forever.
            if (element != this) {
                builder.append(element);
            } else {
                builder.append("(this Set)");
            }
        }
        builder.append('}');
        return builder.toString();
    }

    @Override
    public final int hashCode() {
        // Summing the stored hashes gives the Set hash contract's sum of element hashes, with null
        // counted as 0.
        int[] hashes = this.hashes;
        int size = count;
        int sum = 0;
        for (int i = 0; i < size; i++) {
            sum += hashes[i];
        }
        return sum;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Set)) {
            return false;
        }
        // Equal size plus every element being in the other set is enough for equality, since
        // neither set holds duplicates.
        if (count != ((Set) other).size()) {
            return false;
        }
        try {
            int size = count;
            for (int i = 0; i < size; i++) {
                Object element = values[i];
                if (!((Set) other).contains(element)) {
                    return false;
                }
            }
            return true;
        } catch (NullPointerException | ClassCastException ignored) {
            return false;
        }
    }
}
