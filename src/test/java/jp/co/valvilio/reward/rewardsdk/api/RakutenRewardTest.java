/*
 * Tests sign-in and sign-out through RakutenReward on an activity from RewardTestSupport.online.
 * Heard records each listener callback by name, and the test polls its events for the expected
 * callback. The second test cancels a sign-in and checks that no callback or sign-in follows once
 * the server's answer has run.
 */
package jp.co.valvilio.reward.rewardsdk.api;

import static jp.co.valvilio.reward.rewardsdk.RewardTestSupport.awaitRequests;
import static jp.co.valvilio.reward.rewardsdk.RewardTestSupport.online;
import static jp.co.valvilio.reward.rewardsdk.RewardTestSupport.server;
import static jp.jalvevik.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSigninListener;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSignoutListener;
import jp.co.valvilio.reward.rewardsdk.unity.BaseNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in and sign-out through RakutenReward, with the sign-in stand-in's credentials. */
@RunWith(RobolectricTestRunner.class)
public class RakutenRewardTest {

	/** Records what the sign-in and sign-out listeners hear. */
	private static class Heard implements RakutenRewardSigninListener, RakutenRewardSignoutListener {
		/**
		 * Callbacks add to this list in the order they happen, and the test's await polls read it.
		 */
		final List<String> events = new ArrayList<>();

		public void signinSuccess() { events.add("signin"); }
		public void signinFailed() { events.add("signinFailed"); }
		public void signoutSuccess() { events.add("signout"); }
		public void signoutFailed() { events.add("signoutFailed"); }
	}

	@Test
	public void signinAndSignoutChangeTheUser() throws Exception {
		BaseNativeActivity activity = online();
		RakutenReward reward = RakutenReward.getInstance();
		Heard heard = new Heard();
		// doSignin accepts the call even with a wrong password; the failure arrives later through
		// signinFailed.
		assertTrue(reward.doSignin(activity, "taro", "wrong", heard));
		await(() -> heard.events.contains("signinFailed"));
		assertFalse(activity.isSignin());

		reward.doSignin(activity, "taro", "taro-pass", heard);
		await(() -> heard.events.contains("signin"));
		assertTrue(activity.isSignin());
		// A signed-in user shows 120 points and one unclaimed achievement, the values the
		// RewardServer holds for this user.
		assertEquals(120, activity.getPoint());
		assertEquals(1, activity.getUnclaimedCount());

		assertTrue(reward.doSignout(activity, heard));
		await(() -> heard.events.contains("signout"));
		assertFalse(activity.isSignin());
		// Signing out resets the user to a guest with 0 points.
		assertEquals(0, activity.getPoint());

		// A guest cannot sign out.
		reward.doSignout(activity, heard);
		await(() -> heard.events.contains("signoutFailed"));
	}

	@Test
	public void cancelStopsAPendingSignin() throws Exception {
		BaseNativeActivity activity = online();
		Heard heard = new Heard();
		// The /signin count is taken first so the wait below is for this test's request only.
		int signins = server().requests("/signin").size();
		RakutenReward.getInstance().doSignin(activity, "taro", "taro-pass", heard);
		assertTrue(RakutenReward.getInstance().cancelSignin());
		// awaitRequests waits until the request reaches the server and idles the main looper so
		// its answer can run; the listener must still have heard nothing.
		awaitRequests("/signin", signins + 1);
		assertTrue(heard.events.isEmpty());
		assertFalse(activity.isSignin());
	}
}
