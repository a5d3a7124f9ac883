/*
 * Holds either text content (kind 0) or marks content as binary (kind 1), in which case text stays
 * null.
 */
package unnamed;

import java.util.Objects;

public final class ContentSource {
    public final String text;
    // 0 for text content, 1 for binary content
    public final int kind;

    public ContentSource(String text) {
        this.text = text;
        this.kind = 0;
    }

    public ContentSource(byte[] data) {
        Objects.requireNonNull(data);
        this.text = null;
        this.kind = 1;
    }
}
