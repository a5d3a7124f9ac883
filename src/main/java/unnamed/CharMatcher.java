package unnamed;

import java.util.ArrayList;

import org.json.JSONArray;

public abstract class CharMatcher {
    /**
     * A hash capacity that holds n entries at the default load factor of 0.75 without a rehash.
     * A negative n is returned as is.
     */
    public static int mapCapacity(int n) {
        if (n < 0) {
            return n;
        }
        if (n < 3) {
            return n + 1;
        }
        if (n < 1073741824) {
            return (int) ((n / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Ignoring case, two chars are equal when their upper-case forms are, or the lower-case forms
     * of those; so 'ß' and 'ẞ' are equal too.
     */
    public static boolean charsEqual(char a, char b, boolean ignoreCase) {
        if (a == b) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperA = Character.toUpperCase(a);
        char upperB = Character.toUpperCase(b);
        return upperA == upperB || Character.toLowerCase(upperA) == Character.toLowerCase(upperB);
    }

    /**
     * Every entry is read with optString, so a number becomes its text and JSON null "null".
     */
    public static ArrayList jsonArrayToList(JSONArray array) {
        int length = array.length();
        ArrayList list = new ArrayList(length);
        for (int i = 0; i < length; i++) {
            list.add(array.optString(i));
        }
        return list;
    }
}
