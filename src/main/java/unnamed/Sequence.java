package unnamed;

import java.util.Iterator;

/**
 * A lazily computed series of values that is walked through its iterator.
 */
public interface Sequence {
    Iterator iterator();
}
