package unnamed;

/**
 * The ints from first through last, both included; empty when first > last.
 */
public final class IntRange extends IntProgression {
    public IntRange(int first, int last) {
        super(first, last, 1);
    }
}
