// WebSocketEventHandler: callbacks of a WebSocket.
package com.pelletia.util;

public interface WebSocketEventHandler {
    void onOpen();

    void onMessage(WebSocketMessage message);

    /**
     * WebSocket calls at most one of onClose and onError, and only once.
     */
    void onClose();

    void onError(WebSocketException e);

    void onLogMessage(String msg);
}
