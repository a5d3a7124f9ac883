/*
 * Static helpers that copy slices of arrays, taking an exclusive end index where System.arraycopy
 * takes a length, plus a bounds-checked wrapper around Arrays.copyOfRange.
 */
package unnamed;

import java.util.Arrays;

public abstract class ArrayCopies extends VpnUtils {
    public static void copyInts(int[] source, int[] destination, int destPos, int startIndex, int endIndex) {
        // The length is endIndex - startIndex, so the end is exclusive: start 2 and end 5 copy
        // three elements into destPos, destPos+1 and destPos+2.
        System.arraycopy(source, startIndex, destination, destPos, endIndex - startIndex);
    }

    public static void copyObjects(Object[] source, Object[] destination, int destPos, int startIndex, int endIndex) {
        System.arraycopy(source, startIndex, destination, destPos, endIndex - startIndex);
    }

    public static void copyObjectsWithOffset(Object[] source, Object[] destination, int startIndex, int endIndex, int mask) {
        int start;
        // When bit 4 of mask is set, startIndex is ignored and copying begins at 0; the
        // destination offset is 0 in both cases.
        if ((mask & 4) != 0) {
            start = 0;
        } else {
            start = startIndex;
        }

        copyObjects(source, destination, 0, start, endIndex);
    }

    public static Object[] copyRange(Object[] source, int fromIndex, int toIndex) {
        int tooLarge = 1;
        int size = source.length;
        // Only the upper bound gets this custom message; a bad fromIndex is left to
        // Arrays.copyOfRange, which throws its own exception.
        if (toIndex <= size) {
            tooLarge = 0;
        }

        if (tooLarge != 0) {
            StringBuilder message = new StringBuilder();
            message.append("toIndex (").append(toIndex).append(") is greater than size (");
            message.append(size).append(").");
            throw new IndexOutOfBoundsException(message.toString() );
        } else {
            return Arrays.copyOfRange(source, fromIndex, toIndex);
        }
    }
}
