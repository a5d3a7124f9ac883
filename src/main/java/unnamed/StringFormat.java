/*
 * Joins two strings and two ints in order, so ("a", 1, "b", 2) gives a1b2.
 */
package unnamed;

public final class StringFormat {
    public static String concat(String first, int second, String third, int fourth) {
        return first + second + third + fourth;
    }
}
