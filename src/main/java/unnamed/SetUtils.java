package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SetUtils extends CharMatcher {
    /**
     * Copies the set in iteration order, leaving out only the first element equal to str.
     */
    public static LinkedHashSet dropFirstMatch(Set set, String str) {
        LinkedHashSet linkedHashSet = new LinkedHashSet(CharMatcher.mapCapacity(set.size()));
        boolean z = false;
        for (Object obj : set) {
            boolean z2 = true;
            if (!z && VpnUtils.nullSafeEquals(obj, str)) {
                z = true;
                z2 = false;
            }
            if (z2) {
                linkedHashSet.add(obj);
            }
        }
        return linkedHashSet;
    }

    public static Set minus(LinkedHashSet linkedHashSet, Iterable iterable) {
        Collection arrayList;
        // getClass() serves as a null check: a null iterable throws NullPointerException.
        iterable.getClass();
        boolean z = iterable instanceof Collection;
        if (z) {
            arrayList = (Collection) iterable;
        } else {
            arrayList = ListUtils.toList(iterable);
        }
        // With nothing to remove, the input goes to ListUtils.toSet without filtering.
        if (arrayList.isEmpty()) {
            return ListUtils.toSet(linkedHashSet);
        }
        // A Set argument is probed once per element. Any other collection goes through removeAll
        // on a copy.
        if (arrayList instanceof Set) {
            LinkedHashSet linkedHashSet2 = new LinkedHashSet();
            for (Object obj : linkedHashSet) {
                if (!((Set) arrayList).contains(obj)) {
                    linkedHashSet2.add(obj);
                }
            }
            return linkedHashSet2;
        }
        LinkedHashSet linkedHashSet3 = new LinkedHashSet(linkedHashSet);
        linkedHashSet3.removeAll(arrayList);
        return linkedHashSet3;
    }

    public static LinkedHashSet plusElement(String str, Set linkedHashSet) {
        // Sized for one more element. The string goes last, or keeps its earlier place if already
        // present.
        LinkedHashSet linkedHashSet2 = new LinkedHashSet(CharMatcher.mapCapacity(linkedHashSet.size() + 1));
        linkedHashSet2.addAll(linkedHashSet);
        linkedHashSet2.add(str);
        return linkedHashSet2;
    }

    public static LinkedHashSet plus(Set set, Iterable iterable) {
        Integer num;
        set.getClass();
        iterable.getClass();
        boolean z = iterable instanceof Collection;
        if (z) {
            num = Integer.valueOf(((Collection) iterable).size());
        } else {
            num = null;
        }
        int i;
        if (num != null) {
            i = set.size() + num.intValue();
        } else {
            // When the iterable's size is unknown, twice the set size is used for the capacity.
            i = set.size() * 2;
        }
        LinkedHashSet linkedHashSet = new LinkedHashSet(CharMatcher.mapCapacity(i));
        linkedHashSet.addAll(set);
        CollectionsHelper.addAll(iterable, linkedHashSet);
        return linkedHashSet;
    }

    public static Set setOf(Object... objArr) {
        int length = objArr.length;
        // Zero arguments give the shared empty set and one gives an immutable singleton. Only two
        // or more yield a mutable LinkedHashSet.
        if (length <= 0) {
            return Sentinels.EMPTY_SET;
        }
        if (length != 1) {
            LinkedHashSet linkedHashSet = new LinkedHashSet(CharMatcher.mapCapacity(objArr.length));
            for (Object obj : objArr) {
                linkedHashSet.add(obj);
            }
            return linkedHashSet;
        }
        Set singleton = Collections.singleton(objArr[0]);
        singleton.getClass();
        return singleton;
    }
}
