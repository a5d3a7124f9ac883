/*
 * Abstract list base whose size() reports the subclass's count(); subclasses supply count and
 * getItem to back the list.
 */
package unnamed;

import java.util.AbstractList;
import java.util.List;

public abstract class IndexedListBase extends AbstractList implements List {
    public IndexedListBase() {
    }

    public abstract int count();

    public abstract Object getItem(int index);

    @Override // java.util.AbstractList, java.util.List
    public final Object remove(int i) {
        return getItem(i);
    }

    @Override // java.util.AbstractCollection, java.util.Collection, java.util.List
    public final int size() {
        return count();
    }

    public IndexedListBase(int i) {
    }
}
