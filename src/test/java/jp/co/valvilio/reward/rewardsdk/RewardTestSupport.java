package jp.co.valvilio.reward.rewardsdk;

import static jp.jalvevik.sdk.SdkTestSupport.await;
import static jp.jalvevik.sdk.SdkTestSupport.setStatic;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.manager.AppCodeHelper;
import jp.co.valvilio.reward.rewardsdk.manager.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.manager.SigninManager;
import jp.co.valvilio.reward.rewardsdk.manager.SignoutManager;
import jp.co.valvilio.reward.rewardsdk.network.api.RewardApiClient;
import jp.co.valvilio.reward.rewardsdk.session.RewardSessionManager;
import jp.co.valvilio.reward.rewardsdk.unity.BaseNativeActivity;

import org.robolectric.Robolectric;

import stubs.rewardapi.RewardServer;

/**
 * Test helpers: one reward server stand-in per test JVM, the SDK's process-wide state cleared,
 * and the activity as Unity launches it.
 */
public final class RewardTestSupport {

	private static RewardServer server;

	private RewardTestSupport() {
	}

	public static synchronized RewardServer server() throws Exception {
		if (server == null) {
			server = new RewardServer(new File("stubs/data/reward-server.json"));
			System.setProperty("rewardsdk.rewardhost", server.baseUrl());
		}
		return server;
	}

	/** A new BaseNativeActivity, started and resumed, on a cleared SDK with Unity's callback object set. */
	public static BaseNativeActivity newActivity() throws Exception {
		server();
		for (Class<?> c : new Class<?>[] {RewardSessionManager.class, RewardActionManager.class,
				SigninManager.class, SignoutManager.class, AppCodeHelper.class}) {
			setStatic(c, "sInstance", null);
		}
		setStatic(RewardApiClient.class, "sToken", null);
		// The Unity listeners keep the RakutenReward instance, so it stays and its state is cleared.
		RakutenReward reward = RakutenReward.getInstance();
		for (Field f : RakutenReward.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				f.set(reward, f.getType() == boolean.class ? Boolean.FALSE : null);
			}
		}
		reward.setUser(new RakutenRewardUser());
		reward.setStatus(Status.OFFLINE);
		for (String copy : new String[] {"jp.co.valvilio.reward.rewardsdk.unity", "jp.co.obnonix.Nobu201X",
				"jp.co.obnonix.Nobu201X_Test"}) {
			setStatic(Class.forName(copy + ".RakutenRewardUnityListener"), "instance", null);
		}
		synchronized (UnityPlayer.messages) {
			UnityPlayer.messages.clear();
		}
		BaseNativeActivity.setCallbackGameObjectName("Reward");
		return Robolectric.buildActivity(BaseNativeActivity.class).setup().get();
	}

	/** A new activity whose session is online, its user sent to Unity. */
	public static BaseNativeActivity online() throws Exception {
		BaseNativeActivity activity = newActivity();
		activity.startSession("demo-appcode");
		await(() -> !sent("_RakutenReward_didUpdateUser").isEmpty());
		return activity;
	}

	/** Waits until the server has received this many requests under the path, and lets their answers run. */
	public static void awaitRequests(String path, int count) throws Exception {
		RewardServer server = server();
		await(() -> server.requests(path).size() >= count);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** The messages sent to Unity under this method name, as sent. */
	public static List<String> sent(String method) {
		List<String> found = new ArrayList<>();
		synchronized (UnityPlayer.messages) {
			for (String[] m : UnityPlayer.messages) {
				if (m[1].equals(method)) {
					found.add(m[2]);
				}
			}
		}
		return found;
	}

	public static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}
}
