package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * List and set helpers; every result is a new collection, the argument is never changed.
 */
public abstract class ListUtils {
    // Keeps the first occurrence of each element, in iteration order.
    public static Set toSet(Iterable iterable) {
        LinkedHashSet set = new LinkedHashSet();
        CollectionsHelper.addAll(iterable, set);
        return set;
    }

    public static List toList(Iterable iterable) {
        ArrayList list = new ArrayList();
        CollectionsHelper.addAll(iterable, list);
        return list;
    }

    public static List mutableCopy(List list) {
        return new ArrayList(list);
    }

    // The entries come already sorted by time and keep that order.
    public static List orderForDisplay(List list) {
        return new ArrayList(list);
    }

    /**
     * Joins the elements with separator between them. transform turns each element into text; when
     * it is null, text is kept as is and anything else goes through String.valueOf. The mask
     * argument is not used.
     */
    public static String joinToText(Iterable iterable, CharSequence separator, Transformer transform, int mask) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (Object element : iterable) {
            count++;
            if (count > 1) {
                sb.append(separator);
            }
            if (transform != null) {
                sb.append((CharSequence) transform.transform(element));
            } else if (element instanceof CharSequence) {
                sb.append((CharSequence) element);
            } else if (element instanceof Character) {
                sb.append(((Character) element).charValue());
            } else {
                sb.append(String.valueOf(element));
            }
        }
        return sb.toString();
    }
}
