/*
 * Iterator over a Bucket's entries that returns itself as the Map.Entry, so the entry reflects
 * whatever slot the iterator currently points at. index starts at -1 and next() advances it before
 * returning, while end holds the last valid index. The Entry methods work only while entryValid is
 * set, which next() turns on and remove() turns off. equals and hashCode follow the Map.Entry rule
 * of comparing key and value and XORing their hashes.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

public final class MapEntryIterator implements Iterator, Map.Entry {
    public final Bucket map;
    public int index;
    public int end;
    public boolean entryValid;

    public MapEntryIterator(Bucket bucket) {
        this.map = bucket;
        // end is size - 1 because index is the slot of the last returned entry, not the next one;
        // an empty Bucket gives end -1, so hasNext is false at once.
        this.end = bucket.size - 1;
        this.index = -1;
    }

    @Override // java.util.Map.Entry
    public final boolean equals(Object obj) {
        if (this.entryValid) {
            if (obj instanceof Map.Entry) {
                Map.Entry entry = (Map.Entry) obj;
                Bucket bucket = this.map;
                if (VpnUtils.nullSafeEquals(entry.getKey(), bucket.keyAt(this.index))
                        && VpnUtils.nullSafeEquals(entry.getValue(), bucket.valueAt(this.index))) {
                    return true;
                }
            }
            return false;
        }
        RootInsetsListener.illegalState("This container does not support retaining Map.Entry objects");
        return false;
    }

    @Override // java.util.Map.Entry
    public final Object getKey() {
        if (this.entryValid) {
            return this.map.keyAt(this.index);
        }
        RootInsetsListener.illegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override // java.util.Map.Entry
    public final Object getValue() {
        if (this.entryValid) {
            return this.map.valueAt(this.index);
        }
        RootInsetsListener.illegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.index < this.end;
    }

    @Override // java.util.Map.Entry
    public final int hashCode() {
        boolean z = this.entryValid;
        if (z) {
            Bucket bucket = this.map;
            Object key = bucket.keyAt(this.index);
            Object value = bucket.valueAt(this.index);
            // A null key or value contributes 0, as the Map.Entry hash rule requires.
            return (key == null ? 0 : key.hashCode()) ^ (value != null ? value.hashCode() : 0);
        }
        RootInsetsListener.illegalState("This container does not support retaining Map.Entry objects");
        return 0;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (hasNext()) {
            this.index++;
            this.entryValid = true;
            // Returns this, so a caller that keeps the entry across a later next() sees the new
            // slot's key and value.
            return this;
        }
        throw new NoSuchElementException();
    }

    @Override // java.util.Iterator
    public final void remove() {
        if (!this.entryValid) {
            throw new IllegalStateException();
        }
        // Stepping index and end back together makes the next next() read the same slot index
        // again. Clearing entryValid makes a second remove() throw IllegalStateException.
        this.map.removeAt(this.index);
        this.index--;
        this.end--;
        this.entryValid = false;
    }

    @Override // java.util.Map.Entry
    public final Object setValue(Object obj) {
        if (this.entryValid) {
            return this.map.setValueAt(this.index, obj);
        }
        RootInsetsListener.illegalState("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override // java.util.Map.Entry
    public final String toString() {
        // Built from getKey and getValue, so it is subject to the same entryValid check.
        return getKey() + "=" + getValue();
    }
}
