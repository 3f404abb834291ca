/*
 * Checks how JalveVikUnityPlugin.connect succeeds or fails against the stub ads API server: setUp
 * gets a fresh server and plugin from SdkTestSupport, a helper waits for the OnConnectFailed
 * message sent to Unity and reads its reason code, and each test compares that code and the last
 * error message.
 */
package jp.co.calvotor.jalvevik.unity;

import static jp.jalvevik.sdk.SdkTestSupport.await;
import static jp.jalvevik.sdk.SdkTestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.unity3d.player.UnityPlayer;

import java.net.ServerSocket;
import java.util.List;

import jp.jalvevik.sdk.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import stubs.adsapi.AdsApiServer;

@RunWith(RobolectricTestRunner.class)
public class JalveVikConnectTest {

	private static final String[] ZONES = {"reward-zone", "inter-zone"};

	private AdsApiServer server;
	private JalveVikUnityPlugin plugin;

	@Before
	public void setUp() throws Exception {
		server = SdkTestSupport.server();
		plugin = SdkTestSupport.newPlugin();
	}

	/**
	 * Returns the failConnectReason of the first OnConnectFailed message; the codes are
	 * FailConnectReason ordinals, 0 NETWORK, 1 UNSUPPORTED, 2 NOT_DELIVERY.
	 */
	private int connectFailure(String appId, String secret) throws Exception {
		plugin.connect(appId, secret, ZONES);
		await(() -> !messages("OnConnectFailed").isEmpty());
		assertFalse(plugin.isConnect());
		return messages("OnConnectFailed").get(0).getInt("failConnectReason");
	}

	@Test
	public void connectsWithAKnownAppAndSecret() throws Exception {
		plugin.connect("demo-app", "demo-secret", ZONES);
		await(() -> plugin.isConnect());

		assertNull(plugin.getLastErrorMessage());
		// The index request must carry the app id as its OAuth consumer key; the latest index
		// report is the one read.
		List<AdsApiServer.Report> index = server.reports("index");
		assertEquals("demo-app", index.get(index.size() - 1).params.get("oauth_consumer_key"));
		assertEquals("android-unity", server.reports("checkdevice").get(0).params.get("support_sdk"));
		assertTrue(messages("OnConnectFailed").isEmpty());
	}

	@Test
	public void wrongSecretFailsWithNetworkAndSaysWhy() throws Exception {
		assertEquals(0, connectFailure("demo-app", "not-the-secret"));
		assertTrue(plugin.getLastErrorMessage(), plugin.getLastErrorMessage().contains("invalid oauth_signature"));
	}

	@Test
	public void appWithDeliveryOffFailsWithNotDelivery() throws Exception {
		assertEquals(2, connectFailure("paused-app", "paused-secret"));
	}

	@Test
	public void unsupportedDeviceFailsWithUnsupported() throws Exception {
		ShadowBuild.setModel("Unsupported-Model");
		assertEquals(1, connectFailure("demo-app", "demo-secret"));
		assertTrue(plugin.getLastErrorMessage().contains("not supported"));
	}

	@Test
	public void noServerFailsWithNetwork() throws Exception {
		int port;
		// Binding port 0 picks a free port, and closing it at once leaves nothing listening there,
		// so the connect cannot reach a server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// apiBaseUrl is swapped by reflection, and the finally block puts the stub server's URL
		// back so later tests in the process still reach it.
		SdkTestSupport.setStatic(Class.forName("jp.jalvevik.sdk.ApiRequestBuilder"), "apiBaseUrl",
				"http://127.0.0.1:" + port + "/api.php");
		try {
			assertEquals(0, connectFailure("demo-app", "demo-secret"));
			assertTrue(plugin.getLastErrorMessage().startsWith("Noah.connect() failed."));
		} finally {
			SdkTestSupport.setStatic(Class.forName("jp.jalvevik.sdk.ApiRequestBuilder"), "apiBaseUrl", server.baseUrl());
		}
	}

	@Test
	public void callsBeforeConnectDoNothing() {
		// Before connect, these calls must send nothing to Unity and report no zone ready.
		assertFalse(plugin.isReady("reward-zone"));
		plugin.showRewardVideo("reward-zone");
		plugin.showInterstitialVideo("inter-zone");
		assertFalse(plugin.isConnect());
		assertTrue(UnityPlayer.messages.isEmpty());
		assertEquals("1.0.0", plugin.getVersion());
	}
}
