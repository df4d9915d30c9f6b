// WebSocket: a client connection, run by Java-WebSocket; events go to a WebSocketEventHandler.
package com.pelletia.util;

import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocket {
    private final WebSocketClient client;
    /**
     * Set once by end(); after that, no onMessage and no second final event reach the handler.
     */
    private final AtomicBoolean ended = new AtomicBoolean(false);
    /**
     * Tells onClose whether the handshake finished; a close before it is reported as an error.
     */
    private volatile boolean opened = false;
    private WebSocketEventHandler handler;

    public WebSocket(URI uri) {
        client = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                opened = true;
                if (ended.get()) {
                    // close() came while connecting, when the library could not close yet
                    close();
                    return;
                }
                handler.onOpen();
            }

            @Override
            public void onMessage(String message) {
                if (!ended.get()) {
                    handler.onMessage(new WebSocketMessage(message));
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                end(opened ? null : new WebSocketException(reason, null));
            }

            @Override
            public void onError(Exception ex) {
                end(new WebSocketException(ex.getMessage(), ex));
                // end already ran, so the library's later onClose finds ended set and adds
                // nothing.
                close();
            }
        };
    }

    /**
     * Must be called before connect; every event calls the handler without a null check.
     */
    public void setEventHandler(WebSocketEventHandler handler) {
        this.handler = handler;
    }

    public void connect() {
        client.connect();
    }

    /**
     * Before open or after close, the text is dropped with a log message instead of throwing.
     */
    public void send(String text) {
        try {
            client.send(text);
        } catch (WebsocketNotConnectedException e) {
            handler.onLogMessage("not connected, message dropped");
        }
    }

    public void close() {
        // onClose first, from the caller: the library's own close events come later on its thread
        end(null);
        client.close();
    }

    // Gives the handler its one last event: onClose, or onError when e is set.
    private void end(WebSocketException e) {
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        if (null == e) {
            handler.onClose();
        } else {
            handler.onError(e);
        }
    }
}
