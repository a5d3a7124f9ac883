package unnamed;

import java.util.Comparator;

/**
 * Uses a two-argument function that returns a number as a Comparator.
 */
public final class ComparatorAdapter implements Comparator {
    public final MethodInvoker function;

    public ComparatorAdapter(MethodInvoker function) {
        this.function = function;
    }

    @Override
    public int compare(Object first, Object second) {
        try {
            return ((Number) function.invoke(first, second)).intValue();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
