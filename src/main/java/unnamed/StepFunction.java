package unnamed;

/**
 * Kind 1 steps a Character to the next char, any other kind steps an Integer by one. It never
 * returns null, so a sequence built on it never ends by itself.
 */
public final class StepFunction implements Transformer {
    public final int kind;

    public StepFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object value) {
        switch (kind) {
            case 1:
                return Character.valueOf((char) (((Character) value).charValue() + 1));
            default:
                return Integer.valueOf(((Integer) value).intValue() + 1);
        }
    }
}
