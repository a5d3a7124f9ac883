package unnamed;

import java.util.Collections;
import java.util.Set;

/**
 * Shared immutable empty values.
 */
public abstract class Sentinels {
    public static final Set EMPTY_SET = Collections.EMPTY_SET;
}
