/*
 * Set view over a Bucket's keys: lookups, removals and clear go through to the Bucket, while add
 * and addAll throw UnsupportedOperationException. Iteration uses ContainerIterator in key mode.
 * equals and hashCode follow the Set contract, so a SetView compares equal to any other Set
 * holding the same keys.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class SetView implements Set {
    public final Bucket map;

    public SetView(Bucket bucket) {
        this.map = bucket;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Set, java.util.Collection
    public final void clear() {
        this.map.clear();
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean containsAll(Collection collection) {
        return this.map.containsAllKeys(collection);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean equals(Object obj) {
        Bucket bucket = this.map;
        if (this != obj) {
            if (obj instanceof Set) {
                Set set = (Set) obj;
                try {
                    // The same size, with every element of the other set present, means the same
                    // members. A NullPointerException or ClassCastException from the key lookup
                    // counts as not equal.
                    if (bucket.size == set.size() && bucket.containsAllKeys(set)) {
                        return true;
                    }
                } catch (NullPointerException | ClassCastException e) {
                }
            }
            return false;
        }
        return true;
    }

    @Override // java.util.Set, java.util.Collection
    public final int hashCode() {
        Bucket bucket = this.map;
        int i = 0;
        // Sums key hashes with null counted as 0, the Set.hashCode rule, so the result matches any
        // other Set with the same keys.
        for (int i2 = bucket.size - 1; i2 >= 0; i2--) {
            Object key = bucket.keyAt(i2);
            int i3 = 0;
            if (key != null) {
                i3 = key.hashCode();
            }
            i += i3;
        }
        return i;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override // java.util.Set, java.util.Collection, java.lang.Iterable
    public final Iterator iterator() {
        return new ContainerIterator(this.map, 0);
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean remove(Object obj) {
        Bucket bucket = this.map;
        int index = bucket.indexOfKey(obj);
        if (index >= 0) {
            bucket.removeAt(index);
            return true;
        }
        return false;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean removeAll(Collection collection) {
        Bucket bucket = this.map;
        // Reports a change by comparing the size before and after; elements that are not keys
        // leave the size unchanged.
        int i = bucket.size;
        for (Object obj : collection) {
            bucket.removeKey(obj);
        }
        return i != bucket.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final boolean retainAll(Collection collection) {
        Bucket bucket = this.map;
        Bucket bucket2 = this.map;
        int i = bucket2.size;
        // Walking downward keeps i2 valid after each removeAt, because the size only ever drops to
        // slots already passed.
        for (int i2 = i - 1; i2 >= 0; i2--) {
            if (!collection.contains(bucket.keyAt(i2))) {
                bucket.removeAt(i2);
            }
        }
        return i != bucket2.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final int size() {
        return this.map.size;
    }

    @Override // java.util.Set, java.util.Collection
    public final Object[] toArray() {
        Bucket bucket = this.map;
        Object[] objArr = new Object[bucket.size];
        for (int i = 0; i < objArr.length; i++) {
            objArr[i] = bucket.keyAt(i);
        }
        return objArr;
    }

    @Override // java.util.Set, java.util.Collection
    public final Object[] toArray(Object[] objArr) {
        Bucket bucket = this.map;
        int i = bucket.size;
        // Follows Collection.toArray(T[]): a too-small array is replaced by a new one of the same
        // component type, and a larger one gets null right after the last key. Example: 3 keys put
        // into a length-5 array fill slots 0 to 2 and set slot 3 to null.
        if (objArr.length < i) {
            objArr = (Object[]) Array.newInstance(objArr.getClass().getComponentType(), i);
        }
        for (int i2 = 0; i2 < i; i2++) {
            objArr[i2] = bucket.keyAt(i2);
        }
        if (objArr.length > i) {
            objArr[i] = null;
        }
        return objArr;
    }
}
