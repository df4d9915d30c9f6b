/*
 * Runs EUExWebSocket against a local WebSocketServer on a free port. The server greets each new
 * connection with a message and queues the messages it receives. Page callbacks are captured from
 * loadUrl into a queue. Both queues are read with a five-second poll, since they are filled on
 * socket threads. The test covers connect, a greeting delivered as Base64, a second open while
 * busy, send, close, a close while still connecting, reopening, and an open after the server is
 * gone.
 */
package com.pelletia.uexWebSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.zywx.wbpalmstar.engine.EBrowserActivity;
import org.zywx.wbpalmstar.engine.EBrowserView;

@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

	/**
	 * Blocking queues let the test wait for callbacks that arrive on other threads.
	 */
	private final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

	private String next(BlockingQueue<String> queue) throws InterruptedException {
		// Returns null after five seconds, so a missing callback fails its assertion instead of
		// hanging.
		return queue.poll(5, TimeUnit.SECONDS);
	}

	private static String cb(String name, String args) {
		return "javascript:if(uexWebSocket." + name + "){uexWebSocket." + name + "(" + args + ");}";
	}

	@Test
	public void opensSendsReceivesAndCloses() throws Exception {
		final CountDownLatch started = new CountDownLatch(1);
		// Port 0 picks a free port, which getPort reports once the server has started.
		WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
			public void onStart() {
				started.countDown();
			}

			public void onOpen(WebSocket conn, ClientHandshake handshake) {
				conn.send("hi page");
			}

			public void onMessage(WebSocket conn, String message) {
				received.add(message);
			}

			public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			}

			public void onError(WebSocket conn, Exception ex) {
			}
		};
		server.start();
		// Waiting for onStart makes getPort valid and the server ready for the first open.
		started.await(5, TimeUnit.SECONDS);
		String open = "{\"url\":\"ws://127.0.0.1:" + server.getPort() + "/\"}";
		EBrowserActivity activity = Robolectric.buildActivity(EBrowserActivity.class).setup().get();
		EUExWebSocket ws = new EUExWebSocket(activity, new EBrowserView(activity) {
			@Override
			public void loadUrl(String url) {
				scripts.add(url);
			}
		});
		try {
			ws.open(new String[] { open });
			assertEquals(cb("onConnect", "''"), next(scripts));
			// The server's text greeting reaches the page Base64-encoded, tagged 'base64'.
			assertEquals(cb("onMessage", "'aGkgcGFnZQ==','base64'"), next(scripts));
			ws.open(new String[] { open });
			// An open while already connected is refused with the busy error.
			assertEquals(cb("onError", "'websocket is busy.'"), next(scripts));
			ws.send(new String[] { "{\"data\":\"hi server\"}" });
			assertEquals("hi server", next(received));
			ws.close(new String[0]);
			assertEquals(cb("onClose", "''"), next(scripts));
			// a close while connecting ends the link at once, and the next open connects again and stays open
			ws.open(new String[] { open });
			ws.close(new String[0]);
			assertEquals(cb("onClose", "''"), next(scripts));
			ws.open(new String[] { open });
			assertEquals(cb("onConnect", "''"), next(scripts));
			assertEquals(cb("onMessage", "'aGkgcGFnZQ==','base64'"), next(scripts));
			ws.send(new String[] { "{\"data\":\"again\"}" });
			assertEquals("again", next(received));
			ws.close(new String[0]);
			assertEquals(cb("onClose", "''"), next(scripts));
		} finally {
			// The server stops even when an assertion fails, so the port is not left open.
			server.stop(1000);
		}
		ws.open(new String[] { open });
		// With the server stopped, the open fails with 'Connection refused'.
		assertEquals(cb("onError", "'Connection refused'"), next(scripts));
		// No further callback follows within 300 ms of the refused open.
		assertNull(scripts.poll(300, TimeUnit.MILLISECONDS));
	}
}
