// Stand-in for a WebSocket server (none ships with the project) for the host example's uexWebSocket
// lines: it listens on 127.0.0.1, prints what each client sends and sends text to every client.
package stubs;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class LocalWebSocketServer extends WebSocketServer {

	private final CountDownLatch started = new CountDownLatch(1);

	public LocalWebSocketServer(int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		setReuseAddr(true);
	}

	/** Starts listening and returns once the port is bound. */
	public void begin() throws InterruptedException {
		start();
		started.await();
	}

	@Override
	public void onStart() {
		System.out.println("server: listening on 127.0.0.1:" + getPort());
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		System.out.println("server: client connected");
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		System.out.println("server: received " + message);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		System.out.println("server: client closed " + code);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.out.println("server: error " + ex);
		started.countDown();
	}
}
