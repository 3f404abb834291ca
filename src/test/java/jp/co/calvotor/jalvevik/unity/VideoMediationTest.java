/*
 * Exercises the plugin's mediation across five ad networks against the stub ads API server: each
 * test connects with an app id from the stub's data, waits on OnVideoAvailabilityChange messages
 * or the availability helper, and then reads the server's nostock reports to see which network
 * gave up on which zones.
 */
package jp.co.calvotor.jalvevik.unity;

import static jp.jalvevik.sdk.SdkTestSupport.available;
import static jp.jalvevik.sdk.SdkTestSupport.await;
import static jp.jalvevik.sdk.SdkTestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.jalvevik.sdk.SdkTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.adsapi.AdsApiServer;

/** Load timeouts, no-stock reports, hand-over to the next network, and test mode. */
@RunWith(RobolectricTestRunner.class)
public class VideoMediationTest {

	private static final String[] ZONES = {"reward-zone", "inter-zone"};

	private AdsApiServer server;
	private JalveVikUnityPlugin plugin;

	@Before
	public void setUp() throws Exception {
		server = SdkTestSupport.server();
		plugin = SdkTestSupport.newPlugin();
	}

	/**
	 * Collects the zone ids that the given network reported out of stock, and requires each such
	 * report to carry AD_STOCK_OUT, the name FailNotificationReason also uses.
	 */
	private List<String> noStock(String adnetKey) {
		List<String> zones = new ArrayList<>();
		for (AdsApiServer.Report r : server.reports("nostock")) {
			if (r.params.get("video_adnet_key").equals(adnetKey)) {
				assertEquals("AD_STOCK_OUT", r.params.get("err_msg"));
				zones.add(r.params.get("zone_id"));
			}
		}
		return zones;
	}

	@Test
	public void aNetworkWithNoZoneLoadedReportsNoStockAndHandsOver() throws Exception {
		plugin.connect("stockout-app", "stockout-secret", ZONES);
		await(() -> messages("OnVideoAvailabilityChange").size() == 2);

		// nend reported both zones out of stock, yet both still became available, so a network
		// after it served them.
		assertTrue(noStock("nend").contains("1.unknown-key"));
		assertTrue(noStock("nend").contains("2.unknown-key"));
		for (JSONObject m : messages("OnVideoAvailabilityChange")) {
			assertTrue(m.getBoolean("available"));
		}
		assertTrue(plugin.isReady("reward-zone"));
	}

	@Test
	public void withNoNetworkLeftEveryZoneIsUnavailable() throws Exception {
		plugin.connect("nothing-left-app", "nothing-secret", ZONES);
		await(() -> messages("OnVideoAvailabilityChange").size() == 2);

		for (JSONObject m : messages("OnVideoAvailabilityChange")) {
			assertFalse(m.getBoolean("available"));
		}
		// Awaited rather than read at once: gpa's two reports are only required to show up
		// eventually, after the availability messages.
		await(() -> noStock("gpa").size() == 2);
		assertFalse(plugin.isReady("reward-zone"));
	}

	@Test
	public void everyNetworkThatTimedOutLoadsAgainInALaterCycle() throws Exception {
		plugin.connect("all-stockout-app", "all-stockout-secret", ZONES);
		// First cycle: every one of the five networks must report both zones whose id contains
		// "stockout", meaning each timed out.
		for (String key : new String[] {"nend", "maio", "gpa", "adcolony", "applovin"}) {
			await(() -> noStock(key).stream().filter(zone -> zone.contains("stockout")).count() == 2);
		}
		String[][] apps = {{"demo-app", "demo-secret", "nend"}, {"maio-first", "maio-secret", "maio"},
				{"gpa-first", "gpa-secret", "gpa"}, {"adcolony-first", "adcolony-secret", "adcolony"},
				{"applovin-first", "applovin-secret", "applovin"}};
		for (String[] app : apps) {
			// A new connect in this process; each network keeps its state from the cycle above.
			plugin = SdkTestSupport.newPlugin();
			// Taken before connect, so the assertion below catches any new no-stock report from
			// this network.
			int noStock = noStock(app[2]).size();
			plugin.connect(app[0], app[1], ZONES);
			await(() -> available("reward-zone") && available("inter-zone"));
			// Served by the app's first network, not handed over after its timeout.
			assertEquals(app[2], noStock, noStock(app[2]).size());
			// The cycle runs to its timeout, as the cycle above did.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		}
	}

	@Test
	public void aZoneOfAnotherTypeIsNeverReadyAndTheOthersStillLoad() throws Exception {
		// other-zone comes first in the list, so this shows a zone the plugin cannot serve does
		// not hold up the two after it.
		plugin.connect("demo-app", "demo-secret", new String[] {"other-zone", "reward-zone", "inter-zone"});
		await(() -> available("reward-zone") && available("inter-zone"));
		assertTrue(plugin.isReady("inter-zone"));
		assertFalse(plugin.isReady("other-zone"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		// The unsupported zone's availability message arrives only after the 20-second idle, as
		// the third, behind the two loaded zones.
		assertEquals("other-zone", messages("OnVideoAvailabilityChange").get(2).getString("zoneId"));
	}

	@Test
	public void testModeSendsTheHeaderAndTheNetworkSdkVersions() throws Exception {
		// Set before connect so test mode applies from the first requests.
		plugin.setTestDevice(true, "test-device");
		plugin.connect("demo-app", "demo-secret", ZONES);
		await(() -> !server.reports("saveThirdSdkVer").isEmpty());

		AdsApiServer.Report save = server.reports("saveThirdSdkVer").get(0);
		assertEquals("1", save.headers.get("VIDEOADS-TESTMODE"));
		for (String key : new String[] {"gpa", "maio", "nend", "adcolony", "applovin"}) {
			// Each network's SDK version goes as its own third_sdk_ver_ parameter and must not be
			// empty.
			assertFalse(key, save.params.get("third_sdk_ver_" + key).isEmpty());
		}
		assertEquals("1", server.reports("index").get(server.reports("index").size() - 1).headers.get("VIDEOADS-TESTMODE"));
	}
}
