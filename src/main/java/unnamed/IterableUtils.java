package unnamed;

import java.util.Collection;

public abstract class IterableUtils {
    /**
     * The size of a Collection, or 10 for any other Iterable. It only serves as a list capacity.
     */
    public static int collectionSize(Iterable iterable) {
        if (iterable instanceof Collection) {
            return ((Collection) iterable).size();
        }
        return 10;
    }
}
