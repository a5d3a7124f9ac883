package unnamed;

/**
 * An AbstractReadOnlyList whose size method is named count().
 */
public abstract class AbstractSizedList extends AbstractReadOnlyList {
    public abstract int count();

    @Override
    public final int getSize() {
        return count();
    }
}
