package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns a NodePair(timestamp, line) into the line prefixed with its formatted time. The target is
 * the SimpleDateFormat; kind 1, the log formatter, is the only kind in use.
 */
public final class TimestampFormatter implements Transformer {
    public final int kind;
    public final Object target;

    public TimestampFormatter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public Object transform(Object value) {
        NodePair pair = (NodePair) value;
        SimpleDateFormat format = (SimpleDateFormat) target;
        return format.format(new Date(((Long) pair.first).longValue())) + " " + pair.second;
    }
}
