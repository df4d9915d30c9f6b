package com.qualetia.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.qualetia.ConfigTool;
import com.qualetia.HomeInfo;
import com.qualetia.HomeMgr;
import com.qualetia.HttpRequestResult;
import com.qualetia.ITaskCallback;
import com.qualetia.WidgetBtn;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.CloudStandIn;
import stubs.LanGateway;

/** The widgets' LAN route: a button's command through SocketApi to the gateway stand-in on a loopback address. */
@RunWith(RobolectricTestRunner.class)
public class SocketApiTest {

	private static final String NET_ID = "4660";
	private Context app;
	private LanGateway gateway;
	private CloudStandIn cloud;
	private final BlockingQueue<HttpRequestResult> results = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// both singletons keep the first Context they get; a new test has a new application
		for (Class<?> c : new Class<?>[] { SocketApi.class, WidgetEUExSocketMgr.class }) {
			for (java.lang.reflect.Field f : c.getDeclaredFields()) {
				// Only the field holding the class's own instance is cleared.
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		// Discovery goes to the gateway's loopback address instead of a network broadcast.
		SocketApi.broadcastHost = LanGateway.HOST;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		// the argument order of EUExSkyWidget.updateOrAddHome: session, netID, meshNet, meshNet2
		HomeMgr.getInstance().updateHome(app, "u1", "User", "h1", "Flat", "s1", NET_ID, "M1", "M1b", null);
	}

	@After
	public void tearDown() throws Exception {
		// The LAN link and scan are stopped so that none of them reach into the next test.
		SocketApi.getInstance(app).disableLan();
		if (gateway != null) {
			gateway.stop();
		}
		if (cloud != null) {
			cloud.stop();
		}
	}

	@Test
	public void buttonCommandGoesToTheGatewayOfTheHome() throws Exception {
		// The gateway answers for M1b, home h1's meshNet2, and that is enough for h1's commands to
		// use it.
		gateway = new LanGateway("M1b", NET_ID);
		gateway.start();
		WidgetBtn btn = button();
		// the first command waits for discovery and the handshake, the next goes over the open link
		btn.execTask(app, 7, new Handler(Looper.getMainLooper()), callback(), false);
		assertEquals(HttpRequestResult.OP_SUCCESS, await(results));
		// The command is wrapped as data with the button's type. A plain exec sends the first
		// switch command.
		assertEquals("{\"data\":{\"type\":\"dev\",\"data\":\"toggle\"}}", gateway.commands.poll(5, TimeUnit.SECONDS));
		// After setTurnOnCmd, the next exec sends the third switch command.
		btn.setTurnOnCmd();
		btn.execTask(app, 7, new Handler(Looper.getMainLooper()), callback(), false);
		assertEquals(HttpRequestResult.OP_SUCCESS, await(results));
		assertEquals("{\"data\":{\"type\":\"dev\",\"data\":\"on\"}}", gateway.commands.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void withNoGatewayOfTheHomeTheButtonGoesToTheCloud() throws Exception {
		cloud = new CloudStandIn();
		cloud.start(0);
		cloud.sessions.add("s1");
		cloud.bridges.add("h1");
		// Without u1's widget config there is no host to fall back to.
		ConfigTool.getInstance().setWidgetCfg(app,
				"{\"hostName\":\"http://127.0.0.1:" + cloud.port() + "\",\"getDevStateFunc\":\"ctrl\"}", "u1");
		// a gateway of another home does not answer the scan, which times out; the result is the
		// cloud's (the bridge is online, the device is not)
		gateway = new LanGateway("M9", NET_ID);
		gateway.start();
		button().execTask(app, 7, new Handler(Looper.getMainLooper()), callback(), false);
		// The bridge h1 is known but device d1 is not, so the cloud reports the device offline.
		assertEquals(HttpRequestResult.OP_DEVICE_OFFLINE, await(results));
		assertNull(gateway.commands.poll());
	}

	@Test
	public void aCommandForAnotherMeshClosesTheOpenLink() throws Exception {
		gateway = new LanGateway("M1b", NET_ID);
		gateway.start();
		BlockingQueue<Integer> sent = new LinkedBlockingQueue<>();
		SocketApi api = SocketApi.getInstance(app);
		api.sendData(HomeMgr.getInstance().loadHomeByUseIDHomeID(app, "u1", "h1"), "{\"data\":\"x\"}", false, true,
				sent::add, () -> { });
		// 0 in the send callback means sent. 1 means the link failed.
		assertEquals(0, (int) await(sent));
		// a home whose meshNet differs (the gateway serves its meshNet2 too): a new link replaces the open one
		api.sendData(new HomeInfo("u1", "User", "h2", "Loft", "s1", NET_ID, "M2", "M1b", null), "{\"data\":\"y\"}",
				false, true, sent::add, () -> { });
		assertEquals(0, (int) await(sent));
		// A closed link shows that the first link was closed before the new one opened.
		assertNotNull(gateway.closedLinks.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void linkFaultsAreReported() throws Exception {
		HomeInfo home = HomeMgr.getInstance().loadHomeByUseIDHomeID(app, "u1", "h1");
		BlockingQueue<Integer> sent = new LinkedBlockingQueue<>();
		BlockingQueue<Boolean> notFound = new LinkedBlockingQueue<>();
		SocketApi api = SocketApi.getInstance(app);

		// an answer for the home's meshNet from a gateway whose handshake names another: no command
		// goes there, the link is closed and the rescan finds no gateway for the home
		gateway = new LanGateway("OTHER", NET_ID);
		gateway.start();
		api.sendData(home, "{\"data\":\"x\"}", false, true, sent::add, () -> notFound.add(true));
		// The answer comes from the gateway's address, so the handshake reaches the gateway that
		// names OTHER.
		answerAsGateway("M1", LanGateway.HOST);
		assertTrue(await(notFound));
		assertNull(sent.poll());
		assertNull(gateway.commands.poll());
		// the two scans took the wifi multicast lock once, and the end of the scan let it go
		assertEquals(0, shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());

		// a gateway whose TCP link fails is reported through the send callback
		api.sendData(home, "{\"data\":\"x\"}", false, true, sent::add, () -> notFound.add(true));
		answerAsGateway("M1", "127.0.0.3");
		assertEquals(1, (int) await(sent));

		// so is a connect whose port is not a number
		WidgetEUExSocketMgr mgr = WidgetEUExSocketMgr.getInstance(app);
		mgr.connect(mgr.createTCP(2, e -> { }, d -> { }), new JSONObject().put("host", LanGateway.HOST).put("port", "x"),
				sent::add);
		assertEquals(1, (int) await(sent));
	}

	private static WidgetBtn button() {
		return WidgetBtn.jsonToBtnConfig("{\"btnName\":\"Lamp\",\"type\":\"dev\",\"userID\":\"u1\",\"homeID\":\"h1\","
				+ "\"devID\":\"d1\",\"btnID\":3,\"switchCmdList\":[\"toggle\",\"off\",\"on\"],\"brightCmdList\":[]}");
	}

	private ITaskCallback callback() {
		return new ITaskCallback() {
			public void onExecPrepare(Context context, int appID, WidgetBtn btn) {
			}

			public void onExecResult(Context context, int appID, WidgetBtn btn, boolean ok, HttpRequestResult r) {
				results.add(r);
			}

			public void onExecTimeout(Context context, int appID, WidgetBtn btn) {
			}
		};
	}

	/** A GW answer to the app's UDP port, sent from the given loopback address. */
	private static void answerAsGateway(String meshNet, String from) throws Exception {
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(from))) {
			byte[] b = ("{\"type\":\"GW\",\"meshNet\":\"" + meshNet + "\"}").getBytes();
			// The port SocketApi listens on for gateway answers.
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), 41580));
		}
	}

	/** Runs the main looper until something comes (the LAN route calls back through it). */
	private static <T> T await(BlockingQueue<T> queue) throws Exception {
		// Each round lets 10 ms of looper time pass, then waits up to 10 ms for an item. It fails
		// after 1000 rounds.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			T t = queue.poll(10, TimeUnit.MILLISECONDS);
			if (t != null) {
				return t;
			}
		}
		throw new AssertionError("nothing came in 20 s");
	}
}
