/*
 * Checked IOException subtype that carries only a message describing a decoding failure.
 */
package app.text.pool;

import java.io.IOException;

public final class DecodeException extends IOException {
    public DecodeException(String message) {
        super(message);
    }
}
