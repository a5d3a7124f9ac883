/*
 * IOException that carries the HTTP status code of a non-200 response, with a message such as
 * "HTTP 404".
 */
package unnamed;

import java.io.IOException;

public final class HttpStatusException extends IOException {
    public final int statusCode;

    public HttpStatusException(int statusCode) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
    }
}
