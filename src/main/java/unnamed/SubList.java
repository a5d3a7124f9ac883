package unnamed;

import java.util.List;
import java.util.RandomAccess;

public final class SubList extends AbstractSizedList implements RandomAccess {
    public final AbstractSizedList parent;
    public final int offset;
    public final int length;

    /**
     * A view over parent indexes [offset, offset + length), with no copy. The range is checked
     * against the parent's count only here.
     */
    public SubList(AbstractSizedList abstractSizedList, int i, int i2) {
        this.parent = abstractSizedList;
        this.offset = i;
        VpnUtils.checkRangeIndices(i, i2, abstractSizedList.count());
        this.length = i2 - i;
    }

    @Override
    public final int count() {
        return this.length;
    }

    @Override
    public final Object get(int i) {
        int i2 = this.length;
        // Checked against this view's length, so indexes past the view fail even if the parent has
        // them.
        if (i < 0 || i >= i2) {
            throw new IndexOutOfBoundsException(StringFormat.concat("index: ", i, ", size: ", i2));
        }
        return this.parent.get(this.offset + i);
    }

    @Override // java.util.AbstractList, java.util.List
    public final List subList(int i, int i2) {
        VpnUtils.checkRangeIndices(i, i2, this.length);
        int i3 = this.offset;
        // Nested sublists point at the original parent with offsets added. For example, offset 2
        // and subList(1, 3) give the parent range 3..5.
        return new SubList(this.parent, i + i3, i3 + i2);
    }
}
