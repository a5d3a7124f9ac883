package unnamed;

/**
 * Patterns for the parts of a log line that are masked before it is kept.
 */
public abstract class LogPatterns {
    /** A UUID (user ids in profiles), replaced by "<uuid>". */
    public static final SafePattern uuidPattern =
            new SafePattern("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    /** A credential written as name=value or name: value, replaced by "***". */
    public static final SafePattern secretPattern =
            new SafePattern(0, "\\b(?:password|passwd|pwd|pass|token|secret|sid|pbk|key|auth)\\s*[=:]\\s*[^\\s&,;]+");
    /** A URL: group 1 (scheme and host) is kept and the path after it becomes "/***". */
    public static final SafePattern pathPattern = new SafePattern(0, "(https?://[^/\\s]+)/\\S*");
}
