package unnamed;

import java.util.AbstractList;

/**
 * A read-only list whose size comes from getSize(). The mutators inherited from AbstractList
 * throw UnsupportedOperationException.
 */
public abstract class AbstractReadOnlyList extends AbstractList {
    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }
}
