package unnamed;

// A source given either as text (kind 0) or as raw bytes (kind 1).
public final class SourceRef {
    public final String text;
    public final int kind;

    /**
     * Kind 1 marks a byte source; text stays null.
     */
    public SourceRef(byte[] bytes) {
        text = null;
        kind = 1;
    }

    public SourceRef(String text) {
        this.text = text;
        kind = 0;
    }
}
