/*
 * Wraps a compiled java.util.regex Pattern as a Serializable value and tests inputs against it as
 * whole strings.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class SafePattern implements Serializable {
    public final Pattern pattern;

    public SafePattern(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    // The option argument is not used; such patterns are always case-insensitive
    public SafePattern(int option, String pattern) {
        // The switch always takes case 1, so mode ends as 2 (CASE_INSENSITIVE).
        int mode = 1;
        switch (1) {
            case 1:
                mode = 2;
                break;
            case 2:
                mode = 8;
                break;
            case 3:
                mode = 16;
                break;
            case 4:
                break;
            case 5:
                mode = 4;
                break;
            case 6:
                mode = 32;
                break;
            case 7:
                mode = 128;
                break;
            default:
                throw null;
        }
        // CASE_INSENSITIVE gains UNICODE_CASE, giving flags 2 | 64 = 66, so non-ASCII letters also
        // compare without case.
        this.pattern = Pattern.compile(pattern, (mode & Pattern.CASE_INSENSITIVE) != 0 ? mode | Pattern.UNICODE_CASE : mode);
    }

    @Override
    public final String toString() {
        // Returns the source regex text.
        return pattern.toString();
    }
    
    public final boolean matches(CharSequence input) {
        // matches() requires the entire input to match, not just a substring.
        return pattern.matcher(input).matches();
    }
}
