/*
 * Runs a session start and a first-battle action three times, once with no listener set up by the
 * test and once after each of two RakutenRewardUnityListener singletons gets the game object name
 * "Reward", and asserts that all three runs leave Unity the same four messages.
 */
package jp.co.valvilio.reward.rewardsdk.unity;

import static jp.co.valvilio.reward.rewardsdk.RewardTestSupport.newActivity;
import static jp.co.valvilio.reward.rewardsdk.RewardTestSupport.sent;
import static jp.jalvevik.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The three copies of the Unity listener send Unity the same messages. */
@RunWith(RobolectricTestRunner.class)
public class RakutenRewardUnityListenerTest {

	/** A session and an action with this copy as the SDK's listener; the messages Unity gets. */
	private static List<String> messages(Runnable register) throws Exception {
		BaseNativeActivity activity = newActivity();
		register.run();
		activity.startSession("demo-appcode");
		// Waiting for the first user update before logging the action keeps the message order of
		// each run fixed.
		await(() -> sent("_RakutenReward_didUpdateUser").size() == 1);
		activity.logAction("first-battle");
		await(() -> sent("_RakutenReward_didUpdateUnclaimedAchievement").size() == 1
				&& sent("_RakutenReward_didUpdateUser").size() == 2);
		List<String> messages = new ArrayList<>();
		synchronized (UnityPlayer.messages) {
			for (String[] m : UnityPlayer.messages) {
				// Joining game object, method and payload makes the comparison cover the target
				// object as well.
				messages.add(m[0] + " " + m[1] + " " + m[2]);
			}
		}
		return messages;
	}

	@Test
	public void theThreeCopiesSendTheSameMessages() throws Exception {
		List<String> sdk = messages(() -> { });
		assertEquals(4, sdk.size());
		assertEquals(sdk, messages(() -> jp.co.obnonix.Nobu201X.RakutenRewardUnityListener.getInstance()
				.setCallbackGameObjectName("Reward")));
		assertEquals(sdk, messages(() -> jp.co.obnonix.Nobu201X_Test.RakutenRewardUnityListener.getInstance()
				.setCallbackGameObjectName("Reward")));
	}
}
