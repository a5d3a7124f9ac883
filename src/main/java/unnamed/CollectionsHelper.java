package unnamed;

import java.util.Collection;

public abstract class CollectionsHelper {
    /**
     * Adds every element to destination, in iteration order, and tells whether destination
     * changed.
     */
    public static boolean addAll(Iterable elements, Collection destination) {
        if (elements instanceof Collection) {
            return destination.addAll((Collection) elements);
        }
        boolean changed = false;
        for (Object element : elements) {
            if (destination.add(element)) {
                changed = true;
            }
        }
        return changed;
    }
}
