/*
 * Presents a regex match's groups as a read-only list: index 0 is the whole match and indexes 1
 * through groupCount are the capturing groups.
 */
package unnamed;

public final class MatcherGroups extends AbstractReadOnlyList {

    public final MatchCursor match;

    public MatcherGroups(MatchCursor match) {
        this.match = match;
    }

    @Override
    public int getSize() {
        // Adding one counts group 0. For example, pattern "(a)(b)" has groupCount 2, so the size
        // is 3.
        return match.matcher.groupCount() + 1;
    }

    @Override
    public boolean contains(Object element) {
        // Non-String arguments return false here, and -1 in the index lookups, without searching.
        if (!(element instanceof String)) {
            return false;
        }
        return super.contains((String) element);
    }

    @Override
    public Object get(int index) {
        String group = match.matcher.group(index);
        // A group that did not take part in the match yields null from Matcher and is returned as
        // "".
        return group == null ? "" : group;
    }

    @Override
    public int indexOf(Object element) {
        if (!(element instanceof String)) {
            return -1;
        }
        return super.indexOf((String) element);
    }

    @Override
    public int lastIndexOf(Object element) {
        if (!(element instanceof String)) {
            return -1;
        }
        return super.lastIndexOf((String) element);
    }
}
