// Stand-in for the home gateway on the LAN (a device). It does what com.qualetia.lan.SocketApi
// expects of one: answers the UDP discovery on port 41580 whose meshNet or meshNet2 it serves with
// {"type":"GW","meshNet":...}, accepts the TCP link on port 41578 and sends the handshake
// {"data":base64(0, AES(random key under netID), 0, AES(meshNet under random key))}, then decrypts
// each message that the app writes (raw base64 of a flag byte and AES under the random key, with
// no framing) and prints the commands (flag 1). It listens on a loopback address of its own, HOST,
// since the app's UDP socket holds 0.0.0.0:41580; SocketApi.broadcastHost is pointed at it.
package stubs;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LanGateway {

	public static final String HOST = "127.0.0.2";

	/** The decrypted commands, in the order they came. */
	public final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
	/** The TCP links that the app has closed. */
	public final BlockingQueue<Socket> closedLinks = new LinkedBlockingQueue<>();

	private final String meshNet;
	private final String netID;
	private DatagramSocket udp;
	private ServerSocket tcp;
	private volatile Socket link;
	private Thread discovery;
	private Thread links;

	public LanGateway(String meshNet, String netID) {
		this.meshNet = meshNet;
		this.netID = netID;
	}

	public void start() throws Exception {
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(HOST, 41580));
		tcp = new ServerSocket(41578, 1, InetAddress.getByName(HOST));
		discovery = thread(this::discovery);
		links = thread(this::links);
	}

	public void stop() throws Exception {
		udp.close();
		tcp.close();
		if (link != null) {
			link.close();
		}
		// the ports are free once the threads blocked on them have left
		discovery.join();
		links.join();
	}

	private void discovery() throws Exception {
		byte[] buf = new byte[2048];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			udp.receive(packet);
			JSONObject request;
			try {
				request = new JSONObject(new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8));
			} catch (JSONException e) {
				continue;
			}
			if (meshNet.equals(request.optString("meshNet")) || meshNet.equals(request.optString("meshNet2"))) {
				byte[] answer = new JSONObject().put("type", "GW").put("meshNet", meshNet).toString()
						.getBytes(StandardCharsets.UTF_8);
				udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			}
		}
	}

	private void links() throws Exception {
		while (true) {
			Socket s = tcp.accept();
			link = s;
			thread(() -> talk(s));
		}
	}

	private void talk(Socket s) throws Exception {
		String key = String.format("%012x", new SecureRandom().nextLong() & 0xffffffffffffL);
		byte[] hello = new byte[34];
		System.arraycopy(aes(Cipher.ENCRYPT_MODE, key.getBytes(), netID), 0, hello, 1, 16);
		System.arraycopy(aes(Cipher.ENCRYPT_MODE, meshNet.getBytes(), key), 0, hello, 18, 16);
		s.getOutputStream().write(new JSONObject().put("data", Base64.getEncoder().encodeToString(hello))
				.toString().getBytes(StandardCharsets.UTF_8));
		InputStream in = s.getInputStream();
		StringBuilder text = new StringBuilder();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			text.append(new String(buf, 0, len, StandardCharsets.US_ASCII));
			while (takeMessage(text, key)) {
			}
		}
		closedLinks.add(s);
	}

	/** Takes one whole message off the front of text: base64 of 1 + 16n bytes whose AES part decrypts. */
	private boolean takeMessage(StringBuilder text, String key) {
		for (int n = 1, chars; (chars = 4 * ((16 * n + 3) / 3)) <= text.length(); n++) {
			try {
				byte[] msg = Base64.getDecoder().decode(text.substring(0, chars));
				String plain = new String(aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(msg, 1, msg.length), key),
						StandardCharsets.UTF_8);
				if (msg.length == 16 * n + 1 && plain.startsWith("{")) {
					text.delete(0, chars);
					if (msg[0] == 1) {
						System.out.println("gateway: " + plain);
						commands.add(plain);
					}
					return true;
				}
			} catch (Exception e) {
				// not a whole message of this length
			}
		}
		return false;
	}

	/** AES/CBC with PKCS#7 padding, the key zero-padded to a multiple of 16 bytes, iv of sixteen '0'. */
	private static byte[] aes(int mode, byte[] data, String key) throws Exception {
		byte[] k = Arrays.copyOf(key.getBytes(), (key.getBytes().length + 15) / 16 * 16);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] iv = new byte[16];
		Arrays.fill(iv, (byte) '0');
		cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	private interface Job {
		void run() throws Exception;
	}

	private static Thread thread(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// the socket was closed by stop()
			}
		});
		t.setDaemon(true);
		t.start();
		return t;
	}
}
