// Stand-in for the cloud function behind the init JSON's hostName + "/" + getDevStateFunc (a server
// that commands other machines). It listens on 127.0.0.1 and answers each POST from what it holds:
// an unknown session token (the body's sessionToken, else the cookie header) gets the "invalid
// session token" error; any other request gets {"result":{isBridgeOnline, isDeviceOnline, isGuest,
// isSuccess}}, the bridge online when the body's homeId is in its list of online bridges, the device
// when the id that the body names (devID, else groupId, else sceneId) is in its list of online
// devices, and the command done when both are online and the session is not a guest's.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudStandIn {

	public final Set<String> sessions = ConcurrentHashMap.newKeySet();
	public final Set<String> guests = ConcurrentHashMap.newKeySet();
	public final Set<String> bridges = ConcurrentHashMap.newKeySet();
	public final Set<String> devices = ConcurrentHashMap.newKeySet();
	/** The bodies of the requests, in the order they came. */
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
	private HttpServer server;

	/** Starts listening on 127.0.0.1:port (0: any free port). */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.out.println("cloud: " + exchange.getRequestURI().getPath() + " " + body);
		requests.add(body);
		int status = 200;
		String reply;
		try {
			JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
			String session = request.optString("sessionToken", exchange.getRequestHeaders().getFirst("cookie"));
			if (!sessions.contains(session) && !guests.contains(session)) {
				status = 400;
				reply = new JSONObject().put("code", 209).put("error", "invalid session token").toString();
			} else {
				String target = request.optString("devID", "0");
				if (target.equals("0")) {
					target = request.optString("groupId", "0");
				}
				if (target.equals("0")) {
					target = request.optString("sceneId", "0");
				}
				boolean bridge = bridges.contains(request.optString("homeId"));
				boolean device = devices.contains(target);
				boolean guest = guests.contains(session);
				reply = new JSONObject().put("result", new JSONObject().put("isBridgeOnline", bridge)
						.put("isDeviceOnline", device).put("isGuest", guest)
						.put("isSuccess", bridge && device && !guest)).toString();
			}
		} catch (JSONException e) {
			status = 400;
			reply = "{\"error\":\"bad request\"}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
