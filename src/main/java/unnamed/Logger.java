/*
 * Buffers up to 300 recent log lines in memory and writes them to logFile on demand. log masks
 * paths, uuids and secrets, stamps the time and sets dirty; flushLog writes only when dirty is
 * set, reading the buffer and the flag under the logBuffer lock.
 */
package unnamed;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.regex.Matcher;

public abstract class Logger {

    public static File logFile;
    public static final LogSink logBuffer = new LogSink();

    public static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory(0));
    /**
     * Guarded by the logBuffer lock; set by log and cleared by flushLog.
     */
    public static boolean dirty;

    public static void flushLog() {
        var file = logFile;
        if (file == null) return;

        String content;
        synchronized (logBuffer) {
            if (!dirty) return;
            // Cleared before writing, so a failed write is not retried until another entry
            // arrives.
            dirty = false;
            content = ListUtils.joinToText(logBuffer, "\n", null, 62);
        }
        try {
            // The full text goes to a sibling .tmp file first and is then renamed onto logFile;
            // any failure is swallowed.
            var tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            FileUtils.writeText(tmp, content);
            tmp.renameTo(file);
        } catch (Throwable ignored) {}
    }


    public static void log(String msg) {
        String sanitized = sanitize(msg);
        String masked = LogPatterns.uuidPattern.pattern.matcher(sanitized).replaceAll("<uuid>");
        String safe = LogPatterns.secretPattern.pattern.matcher(masked).replaceAll("***");
        // Newlines become spaces so every stored entry is one line, then the text is cut to at
        // most 600 characters.
        String oneLine = safe.replace('\n', ' ').replace('\r', ' ');
        int length = oneLine.length();
        String trimmed = oneLine.substring(0, 600 <= length ? 600 : length);
        synchronized (logBuffer) {
            logBuffer.addLast(System.currentTimeMillis() + "\t" + trimmed);
            while (logBuffer.size() > 300) logBuffer.removeFirst();
            dirty = true;
        }
    }

    // Keeps the first group of every path match and masks the rest with "/***"
    private static String sanitize(String msg) {
        Matcher matcher = LogPatterns.pathPattern.pattern.matcher(msg);
        MatchCursor match = matcher.find(0) ? new MatchCursor(matcher, msg) : null;
        // With no path match the message is kept as is.
        if (match == null) return msg.toString();

        int length = msg.length();
        StringBuilder builder = new StringBuilder(length);
        int i = 0;
        do {
            Matcher current = match.matcher;
            builder.append(msg, i, current.start());
            builder.append(match.groupValues().get(1) + "/***");
            i = current.end();
            CharSequence input = match.input;
            // Step past an empty match so the search always moves forward
            int next = current.end() + (current.end() == current.start() ? 1 : 0);
            // A fresh matcher resumes the search at next; once next passes the end of input the
            // loop stops.
            if (next <= input.length()) {
                Matcher nextMatcher = current.pattern().matcher(input);
                match = !nextMatcher.find(next) ? null : new MatchCursor(nextMatcher, input);
            } else {
                match = null;
            }
        } while (i < length && match != null);
        if (i < length) {
            builder.append(msg, i, length);
        }
        return builder.toString();
    }
}
