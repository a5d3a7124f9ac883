/*
 * A window onto a range of a parent list that stores the parent, a start offset and a length
 * instead of copying elements. Reads turn index i into offset + i in the parent. Nested subList
 * calls fold the offsets, so each SubList points straight at the original parent.
 */
package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class SubList extends AbstractSizedList implements RandomAccess {
    public final AbstractSizedList parent;
    public final int offset;
    public final int length;

    public SubList(AbstractSizedList parent, int fromIndex, int toIndex) {
        this.parent = parent;
        this.offset = fromIndex;
        // fromIndex and toIndex are checked against the parent's count before the length is
        // computed.
        VpnUtils.checkRangeIndices(fromIndex, toIndex, parent.count());
        this.length = toIndex - fromIndex;
    }

    @Override
    public final int count() {
        return this.length;
    }

    @Override
    public final Object get(int i) {
        // The check uses this window's length, not the parent's, so an index past the window fails
        // even when the parent has that element.
        if (i < 0 || i >= this.length) {
            throw new IndexOutOfBoundsException(StringFormat.concat("index: ", i, ", size: ", this.length));
        }
        return this.parent.get(this.offset + i);
    }

    @Override // java.util.AbstractList, java.util.List
    public final List subList(int fromIndex, int toIndex) {
        VpnUtils.checkRangeIndices(fromIndex, toIndex, this.length);
        // Example: a SubList at offset 2 asked for subList(1, 3) becomes a SubList of the parent
        // over indices 3 up to 5, with no chain of wrappers.
        return new SubList(this.parent, fromIndex + this.offset, this.offset + toIndex);
    }
}
