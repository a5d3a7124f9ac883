/*
 * Static helpers that derive insertion-ordered sets from a given set: drop one element, subtract a
 * collection, add one or many elements, and build a set from varargs. None of them calls a
 * mutating method on its arguments. Where a LinkedHashSet is created with a size hint, the
 * capacity comes from CharMatcher.mapCapacity for the expected element count.
 */
package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SetUtils extends CharMatcher {
    /**
     * Removes only the first element equal to str in iteration order, and the input is copied
     * either way. Example: {a, b, c} with "b" gives {a, c}; with "z" it gives {a, b, c}.
     */
    public static LinkedHashSet dropFirstMatch(Set set, String str) {
        LinkedHashSet linkedHashSet = new LinkedHashSet(CharMatcher.mapCapacity(set.size()));
        boolean dropped = false;
        for (Object element : set) {
            boolean keep = true;
            if (!dropped && VpnUtils.nullSafeEquals(element, str)) {
                dropped = true;
                keep = false;
            }
            if (keep) {
                linkedHashSet.add(element);
            }
        }
        return linkedHashSet;
    }

    public static Set minus(LinkedHashSet linkedHashSet, Iterable iterable) {
        Collection toRemove;
        iterable.getClass();
        // A non-collection iterable is turned into a list once, so that isEmpty and the membership
        // checks can run on it.
        if (iterable instanceof Collection) {
            toRemove = (Collection) iterable;
        } else {
            toRemove = ListUtils.toList(iterable);
        }
        // With nothing to remove, the input goes to ListUtils.toSet without filtering.
        if (toRemove.isEmpty()) {
            return ListUtils.toSet(linkedHashSet);
        }
        // A Set argument is probed with contains for each element, keeping the input's order;
        // other collections go through removeAll on a copy.
        if (toRemove instanceof Set) {
            LinkedHashSet result = new LinkedHashSet();
            for (Object obj : linkedHashSet) {
                if (!((Set) toRemove).contains(obj)) {
                    result.add(obj);
                }
            }
            return result;
        }
        LinkedHashSet result = new LinkedHashSet(linkedHashSet);
        result.removeAll(toRemove);
        return result;
    }

    /**
     * str goes last unless it is already present; in that case LinkedHashSet keeps the existing
     * order.
     */
    public static LinkedHashSet plusElement(String str, Set set) {
        LinkedHashSet result = new LinkedHashSet(CharMatcher.mapCapacity(set.size() + 1));
        result.addAll(set);
        result.add(str);
        return result;
    }

    public static LinkedHashSet plus(Set set, Iterable iterable) {
        Integer iterableSize;
        set.getClass();
        iterable.getClass();
        if (iterable instanceof Collection) {
            iterableSize = Integer.valueOf(((Collection) iterable).size());
        } else {
            iterableSize = null;
        }
        // The size hint is the set's size plus the argument's size when the argument is a
        // Collection, and otherwise twice the set's size. Example: a 4-element set plus a
        // 3-element list is sized for 7, and plus a non-collection iterable it is sized for 8.
        int expectedSize;
        if (iterableSize != null) {
            expectedSize = set.size() + iterableSize.intValue();
        } else {
            expectedSize = set.size() * 2;
        }
        LinkedHashSet linkedHashSet = new LinkedHashSet(CharMatcher.mapCapacity(expectedSize));
        linkedHashSet.addAll(set);
        CollectionsHelper.addAll(iterable, linkedHashSet);
        return linkedHashSet;
    }

    /**
     * Zero elements give Sentinels.EMPTY_SET and one element gives Collections.singleton, which
     * cannot be modified. More elements give a LinkedHashSet in argument order with duplicates
     * collapsed.
     */
    public static Set setOf(Object... elements) {
        int length = elements.length;
        if (length <= 0) {
            return Sentinels.EMPTY_SET;
        }
        if (length != 1) {
            LinkedHashSet linkedHashSet = new LinkedHashSet(CharMatcher.mapCapacity(elements.length));
            for (Object obj : elements) {
                linkedHashSet.add(obj);
            }
            return linkedHashSet;
        }
        Set singleton = Collections.singleton(elements[0]);
        return singleton;
    }
}
