package unnamed;

import java.util.List;
import java.util.regex.Matcher;

/**
 * One successful match of matcher over input.
 */
public final class MatchCursor {
    public final Matcher matcher;
    public final CharSequence input;
    public MatcherGroups groups;

    public MatchCursor(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
        this.input = input;
    }

    // Group 0 is the whole match; a group that took no part reads as "".
    public final List groupValues() {
        if (groups == null) {
            groups = new MatcherGroups(this);
        }
        return groups;
    }
}
