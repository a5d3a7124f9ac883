package unnamed;

import java.util.ArrayDeque;

/**
 * The in-memory log lines, oldest first. Callers lock on it.
 */
public final class LogSink extends ArrayDeque<String> {
}
