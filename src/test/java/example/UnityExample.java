package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import jp.co.calvotor.jalvevik.unity.JalveVikUnityPlugin;
import jp.co.obnonix.Nobu201X.GetURLParam;
import jp.co.obnonix.nx.notification.LocalNotificationAndroid;
import jp.co.valvilio.appmarket.unitysdk.AppMarketActivity;
import jp.co.valvilio.reward.rewardsdk.unity.BaseNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.adsapi.AdsApiServer;
import stubs.rewardapi.RewardServer;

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

	@Test
	public void gamePlugins() throws Exception {
		// The game's launcher activity receives a deep link while it runs.
		ActivityController<GetURLParam> game = Robolectric.buildActivity(GetURLParam.class).setup();
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("Nobu201X://present?id=42")));

		// A local notification, as the game's scripts set it up and send it.
		LocalNotificationAndroid notification = new LocalNotificationAndroid();
		notification.setNotificationConfig("Stamina is full", "Nobu201X", "Your stamina is full again.", 0);
		notification.sendNotification();
		NotificationManager manager = (NotificationManager) game.get().getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : manager.getActiveNotifications()) {
			System.out.println("notification: " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	@Test
	public void reward() throws Exception {
		// The reward server's stand-in, and the setting that points the SDK at it.
		RewardServer server = new RewardServer(new File("stubs/data/reward-server.json"));
		System.setProperty("rewardsdk.rewardhost", server.baseUrl());

		BaseNativeActivity.setCallbackGameObjectName("RakutenReward");
		BaseNativeActivity activity = Robolectric.buildActivity(BaseNativeActivity.class).setup().get();
		System.out.println("reward SDK " + activity.getVersion());
		activity.startSession("demo-appcode");
		frames(10);
		activity.logAction("first-battle");
		frames(10);
		System.out.println("unclaimed: " + activity.getUnclaimedCount() + ", points: " + activity.getPoint());
		activity.claim("first-battle", new SimpleDateFormat("yyyyMMdd").format(new Date()));
		frames(10);
		System.out.println("unclaimed: " + activity.getUnclaimedCount() + ", points: " + activity.getPoint());
		server.stop();
	}
}
