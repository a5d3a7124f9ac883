/*
 * String helpers for trimming, prefix and suffix tests, substring search with optional
 * case-insensitivity, splitting by delimiter characters, taking text after the first colon, and
 * parsing a decimal int that returns null on bad input or overflow. split uses indexOf when there
 * is one delimiter and a delimited range sequence otherwise. indexOf and endsWith fall back to
 * regionMatches when the text is not a String or the search ignores case.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class StringsKt {
    /**
     * Scans forward to the first non-space character, then backward from the end; a space is
     * anything Character.isWhitespace or isSpaceChar accepts, such as a non-breaking space.
     * Example: "  ab " gives i=2 and length=3, returning "ab", and an all-space string returns an
     * empty sequence.
     */
    public static CharSequence trim(String _this) {
        _this.getClass();
        int i = 0;
        int length = _this.length() - 1;
        boolean startFound = false;
        while (i <= length) {
            char charAt = _this.charAt(!startFound ? i : length);
            boolean isSpace = Character.isWhitespace(charAt) || Character.isSpaceChar(charAt);
            if (!startFound) {
                if (!isSpace) {
                    startFound = true;
                } else {
                    i++;
                }
            } else {
                if (!isSpace) {
                    break;
                }
                length--;
            }
        }
        return _this.subSequence(i, length + 1);
    }

    public static boolean endsWith(CharSequence _this, String suffix) {
        if (_this instanceof String) {
            return ((String) _this).endsWith(suffix);
        }
        // If the suffix is longer than the text, the start offset is negative and regionMatches
        // returns false.
        return regionMatches(_this, _this.length() - suffix.length(), suffix, 0, suffix.length(), false);
    }

    /**
     * For a case-sensitive String search this is String.indexOf. Otherwise a negative start is
     * clamped to 0, and every start position up to the range end built from the text length is
     * tried, with regionMatches rejecting positions where the pattern does not fit. The result is
     * -1 when the start lies past that end or nothing matches.
     */
    public static final int indexOf(CharSequence _this, String string, int i, boolean ignoreCase) {
        string.getClass();
        if (!ignoreCase && (_this instanceof String)) {
            return ((String) _this).indexOf(string, i);
        }
        int length = _this.length();
        if (i < 0) {
            i = 0;
        }
        IntProgression intRange = new IntProgression(i, length > _this.length() ? _this.length() : length, 1);
        boolean isString = _this instanceof String;
        int last = intRange.last;
        if (!isString) {
            int index = i;
            if (index > last) {
                return -1;
            }
            while (!regionMatches(string, 0, _this, index, string.length(), ignoreCase)) {
                if (index == last) {
                    return -1;
                }
                index++;
            }
            return index;
        }
        int index = i;
        if (index > last) {
            return -1;
        }
        while (true) {
            String text = (String) _this;
            int searchLength = string.length();
            if (!ignoreCase ? !string.regionMatches(0, text, index, searchLength) : !string.regionMatches(ignoreCase, 0, text, index, searchLength)) {
                if (index == last) {
                    index = -1;
                    break;
                }
                index++;
            } else {
                break;
            }
        }
        return index;
    }

    public static final boolean regionMatches(CharSequence charSequence, int thisOffset, CharSequence other, int otherOffset, int length, boolean ignoreCase) {
        // Negative offsets or a region that would run past the end of either sequence give false
        // instead of an exception; a zero length with valid offsets gives true.
        if (otherOffset >= 0 && thisOffset >= 0 && thisOffset <= charSequence.length() - length && otherOffset <= other.length() - length) {
            for (int index = 0; index < length; index++) {
                if (!CharMatcher.charsEqual(charSequence.charAt(thisOffset + index), other.charAt(otherOffset + index), ignoreCase)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public static List split(String str, char[] delimiters, int mask) {
        int first;
        // If mask bit 4 is set, there is no limit (0); otherwise the limit is 2, so the string is
        // split only at the first delimiter.
        int limit = (mask & 4) != 0 ? 0 : 2;
        if (delimiters.length == 1) {
            String delimiter = String.valueOf(delimiters[0]);
            int index = indexOf(str, delimiter, 0, false);
            // Example: split("a:b:c", [':'], 0) returns ["a", "b:c"], and with mask 4 it returns
            // ["a", "b", "c"]; a string without the delimiter comes back as a one-element list.
            if (index != -1 && limit != 1) {
                boolean isLimited = limit > 0;
                ArrayList arrayList = new ArrayList(isLimited ? limit : 10);
                int currentOffset = 0;
                do {
                    CharSequence subSequence = str.subSequence(currentOffset, index);
                    arrayList.add(subSequence.toString());
                    currentOffset = delimiter.length() + index;
                    if (isLimited && arrayList.size() == limit - 1) {
                        break;
                    }
                    index = indexOf(str, delimiter, currentOffset, false);
                } while (index != -1);
                CharSequence lastPart = str.subSequence(currentOffset, str.length());
                arrayList.add(lastPart.toString());
                return arrayList;
            }
            return Collections.singletonList(str.toString());
        }
        DelimitedRangeSequence rangeSequence = new DelimitedRangeSequence(str, limit, new MultiFunction(2, delimiters));
        SequenceIterable rangeIterable = new SequenceIterable(rangeSequence);
        ArrayList parts = new ArrayList(IterableUtils.collectionSize(rangeIterable));
        Iterator rangeIterator = rangeIterable.iterator();
        while (true) {
            if (!rangeIterator.hasNext()) {
                return parts;
            }
            IntProgression intRange = (IntProgression) rangeIterator.next();
            intRange.getClass();
            first = intRange.first;
            // Each range is inclusive at both ends, so last + 1 is the exclusive end of
            // subSequence.
            parts.add(str.subSequence(first, intRange.last + 1).toString());
        }
    }

    public static boolean startsWith(String _this, String prefix) {
        _this.getClass();
        prefix.getClass();
        return _this.startsWith(prefix);
    }

    /**
     * Example: "host:443" gives "443", "a:b:c" gives "b:c", and a string with no colon is returned
     * whole.
     */
    public static String substringAfterColon(String str) {
        str.getClass();
        int indexOf = str.indexOf(':', 0);
        return indexOf == -1 ? str : str.substring(indexOf + 1, str.length());
    }

    public static Integer toIntOrNull(String _this) {
        boolean inRange;
        _this.getClass();
        int length = _this.length();
        if (length == 0) {
            return null;
        }
        int i = 0;
        char charAt = _this.charAt(0);
        // The lower bound for the accumulated negative value is -Integer.MAX_VALUE for positive
        // input and Integer.MIN_VALUE once a minus sign is seen.
        int limit = -2147483647;
        int isNegative;
        // A first character below '0' can only be a sign; a lone sign or any other such character
        // returns null, while characters above '9' are rejected by Character.digit, which also
        // accepts non-ASCII decimal digits.
        if (charAt < '0') {
            if (length == 1) {
                return null;
            }
            i = 1;
            if (charAt != '+') {
                if (charAt != '-') {
                    return null;
                }
                limit = Integer.MIN_VALUE;
                isNegative = 1;
            } else {
                isNegative = 0;
            }
        } else {
            isNegative = 0;
        }
        int limitForMultiply = -59652323;
        int result = 0;
        // The value is accumulated as a negative number to cover Integer.MIN_VALUE.
        while (i < length) {
            int digit = Character.digit((int) _this.charAt(i), 10);
            if (digit < 0) {
                return null;
            }
            // A coarse bound is checked first; once the result passes it, the exact bound limit /
            // 10 replaces it, and passing that bound returns null.
            if (result < limitForMultiply) {
                if (limitForMultiply != -59652323) {
                    return null;
                }
                limitForMultiply = limit / 10;
                if (result < limitForMultiply) {
                    return null;
                }
            }
            int multiplied = result * 10;
            // The check makes sure that multiplied - digit stays at or above limit. Example:
            // "2147483648" reaches -2147483640 against -2147483639 and returns null, while
            // "-2147483648" is compared against -2147483640 and passes.
            inRange = multiplied >= limit + digit;
            if (inRange) {
                result = multiplied - digit;
                i++;
            } else {
                return null;
            }
        }
        return isNegative != 0 ? Integer.valueOf(result) : Integer.valueOf(-result);
    }
}
