package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.time.Duration;

import jp.co.calvotor.jalvevik.unity.JalveVikUnityPlugin;
import jp.co.valvilio.appmarket.unitysdk.AppMarketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.adsapi.AdsApiServer;

/**
 * Plays Unity's part, and no more: launches the activity, makes the calls that the game's
 * scripts make, and lets UnityPlayer (stubs/) print every UnitySendMessage.
 * Run: mvn -q test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	/** Unity's frames: the main looper runs while the game waits, a tenth of a second a round. */
	private static void frames(int rounds) throws InterruptedException {
		for (int i = 0; i < rounds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	@Test
	public void videoAds() throws Exception {
		// The ads API server's stand-in, and the setting that points the SDK at it.
		AdsApiServer server = new AdsApiServer(new File("stubs/data/ads-api.json"));
		System.setProperty("jalvevik.api.base_url", server.baseUrl());

		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		JalveVikUnityPlugin plugin = new JalveVikUnityPlugin(UnityPlayer.currentActivity);
		System.out.println("plug-in " + plugin.getVersion());
		plugin.connect("demo-app", "demo-secret", new String[] {"reward-zone", "inter-zone"});
		frames(30);
		System.out.println("isConnect: " + plugin.isConnect() + ", last error: " + plugin.getLastErrorMessage());
		// demo-app's first network is nend (its stand-in in stubs/): play the rewarded zone.
		System.out.println("isReady(reward-zone): " + plugin.isReady("reward-zone"));
		plugin.showRewardVideo("reward-zone");
		frames(30);
		server.stop();
	}

	@Test
	public void appMarket() throws Exception {
		AppMarketActivity market = Robolectric.buildActivity(AppMarketActivity.class).setup().get();
		market.setUp("base64-public-key", "AppMarket", "OnAppMarket");
		frames(5);
		market.initLicense("ServerManagedPolicy");
		frames(5);
		market.checkLicense();
		frames(5);
		market.initBilling();
		frames(5);
		market.launchPurchaseFlow("gem_pack", "order-1");
		frames(5);
	}
}
