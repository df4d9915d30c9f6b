// WebSocketException: why a WebSocket failed.
package com.pelletia.util;

public class WebSocketException extends Exception {
    /**
     * Only WebSocket creates these; cause is null for a close before the handshake.
     */
    WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
