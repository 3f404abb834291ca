/*
 * Plays each ad network through JalveVikUnityPlugin against the AdsApiServer. Each test passes an
 * app id, its secret and the video_adnet_key that the playend report must carry. playsThrough
 * connects a reward zone and an interstitial zone and plays one video in each. It then checks that
 * a reward call on the interstitial zone and a call on an unknown zone add no plays or rewards.
 * What reached Unity is read through SdkTestSupport.messages, and zone readiness is polled through
 * available.
 */
package jp.co.calvotor.jalvevik.unity;

import static jp.jalvevik.sdk.SdkTestSupport.available;
import static jp.jalvevik.sdk.SdkTestSupport.await;
import static jp.jalvevik.sdk.SdkTestSupport.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import jp.jalvevik.sdk.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.adsapi.AdsApiServer;

/** Each ad network, first in its app's delivery_ratio, loads, shows and rewards through the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class VideoNetworksTest {

	private AdsApiServer server;
	private JalveVikUnityPlugin plugin;

	@Before
	public void setUp() throws Exception {
		server = SdkTestSupport.server();
		plugin = SdkTestSupport.newPlugin();
	}

	private void playsThrough(String appId, String secret, String adnetKey) throws Exception {
		plugin.connect(appId, secret, new String[] {"reward-zone", "inter-zone"});
		await(() -> available("reward-zone") && available("inter-zone"));
		assertTrue(plugin.isReady("reward-zone"));
		assertTrue(plugin.isReady("inter-zone"));

		// The playend count is taken before the show, so the later waits look for one and then two
		// new reports rather than an absolute total.
		int playEnds = server.reports("playend").size();
		plugin.showRewardVideo("reward-zone");
		// Each video sends OnVideoPlay twice, type 1 and then type 2, and only the second is
		// checked for the zone id.
		await(() -> messages("OnVideoPlay").size() == 2 && messages("OnVideoReward").size() == 1);
		assertEquals(1, messages("OnVideoPlay").get(0).getInt("type"));
		assertEquals(2, messages("OnVideoPlay").get(1).getInt("type"));
		assertEquals("reward-zone", messages("OnVideoPlay").get(1).getString("zoneId"));
		assertTrue(messages("OnVideoReward").get(0).getBoolean("isSuccess"));
		// The wait also needs the reward zone to be available again, and the newest playend report
		// must name the expected network.
		await(() -> server.reports("playend").size() == playEnds + 1 && available("reward-zone"));
		List<AdsApiServer.Report> ends = server.reports("playend");
		assertEquals(adnetKey, ends.get(ends.size() - 1).params.get("video_adnet_key"));

		plugin.showInterstitialVideo("inter-zone");
		// With two OnVideoPlay messages per video, the interstitial brings the total to four.
		await(() -> messages("OnVideoPlay").size() == 4);
		assertEquals("inter-zone", messages("OnVideoPlay").get(3).getString("zoneId"));

		// Refused: a reward call on an interstitial zone, and an unknown zone.
		plugin.showRewardVideo("inter-zone");
		plugin.showInterstitialVideo("no-such-zone");
		// Waiting for the interstitial's playend report gives the two refused calls time to act
		// before the counts are checked to have stayed at 4 and 1.
		await(() -> server.reports("playend").size() == playEnds + 2);
		assertEquals(4, messages("OnVideoPlay").size());
		assertEquals(1, messages("OnVideoReward").size());
		assertFalse(plugin.isReady("no-such-zone"));
	}

	@Test
	public void nend() throws Exception {
		playsThrough("demo-app", "demo-secret", "nend");
	}

	@Test
	public void maio() throws Exception {
		playsThrough("maio-first", "maio-secret", "maio");
	}

	@Test
	public void glossom() throws Exception {
		playsThrough("gpa-first", "gpa-secret", "gpa");
	}

	@Test
	public void adColony() throws Exception {
		playsThrough("adcolony-first", "adcolony-secret", "adcolony");
	}

	@Test
	public void appLovin() throws Exception {
		playsThrough("applovin-first", "applovin-secret", "applovin");
	}
}
