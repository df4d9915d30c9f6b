// WebSocketMessage: a text message received on a WebSocket.
package com.pelletia.util;

public class WebSocketMessage {
    private final String text;

    /**
     * Only code in this package creates messages; the text is kept as received.
     */
    WebSocketMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
