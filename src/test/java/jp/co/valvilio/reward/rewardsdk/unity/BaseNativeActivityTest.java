/*
 * Tests the reward SDK through BaseNativeActivity, the way Unity calls it, against the
 * RewardServer. Each test starts from newActivity or online, which clear the SDK's singletons and
 * the Unity message list. Messages to Unity are then read per method with sent. RewardTestSupport
 * keeps one server per JVM, so request counts are read before an action and used as baselines.
 * awaitRequests waits for a request count and then idles the main looper so the answers can run.
 */
package jp.co.valvilio.reward.rewardsdk.unity;

import static jp.co.valvilio.reward.rewardsdk.RewardTestSupport.awaitRequests;
import static jp.co.valvilio.reward.rewardsdk.RewardTestSupport.newActivity;
import static jp.co.valvilio.reward.rewardsdk.RewardTestSupport.online;
import static jp.co.valvilio.reward.rewardsdk.RewardTestSupport.sent;
import static jp.co.valvilio.reward.rewardsdk.RewardTestSupport.server;
import static jp.co.valvilio.reward.rewardsdk.RewardTestSupport.today;
import static jp.jalvevik.sdk.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.activity.RakutenRewardBrowserActivity;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.manager.AppCodeHelper;
import jp.co.valvilio.reward.rewardsdk.session.RewardSessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.rewardapi.RewardServer;

/** The reward SDK as Unity calls it through BaseNativeActivity, against the reward server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BaseNativeActivityTest {

	/**
	 * These are the Unity method names under which state changes, user updates and new unclaimed
	 * achievements are sent.
	 */
	private static final String STATE = "_RakutenReward_didSDKStateChange";
	private static final String USER = "_RakutenReward_didUpdateUser";
	private static final String ACHIEVEMENT = "_RakutenReward_didUpdateUnclaimedAchievement";

	@Test
	public void startSessionBringsTheSdkOnlineAndSendsTheUser() throws Exception {
		BaseNativeActivity activity = online();
		// The state is sent as the Status ordinal in decimal text.
		assertEquals(String.valueOf(Status.ONLINE.ordinal()), sent(STATE).get(0));
		JSONObject user = new JSONObject(sent(USER).get(0));
		assertFalse(user.getBoolean("isSignin"));
		assertEquals(0, user.getInt("point"));
		assertEquals(0, user.getInt("unclaimedCount"));
		// startSession keeps the app code in the default shared preferences under this key.
		assertEquals("demo-appcode", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("jp.co.valvilio.rewardsdk.appcode", null));
	}

	@Test
	public void anInvalidAppCodeRefusesActionsAndScreens() throws Exception {
		BaseNativeActivity activity = newActivity();
		activity.startSession("no-such-app");
		await(() -> !sent(STATE).isEmpty());
		// An unknown code sets APPCODEINVALID and sends no user, and every later action or screen
		// request returns false.
		assertEquals(String.valueOf(Status.APPCODEINVALID.ordinal()), sent(STATE).get(0));
		assertTrue(sent(USER).isEmpty());
		assertFalse(RakutenReward.getInstance().logAction("first-battle"));
		assertFalse(RakutenReward.getInstance().openPortal());
		assertFalse(RakutenReward.getInstance().openSignin());
		activity.openPortal();
		activity.openSignin();
		// The main looper is idled so that any activity start posted by openPortal or openSignin
		// would be recorded, and none is.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A blank code is refused without asking the server.
		int asked = server().requests("/appdata").size();
		activity.startSession(" ");
		assertEquals(2, sent(STATE).size());
		assertEquals(String.valueOf(Status.APPCODEINVALID.ordinal()), sent(STATE).get(1));
		assertEquals(asked, server().requests("/appdata").size());
	}

	@Test
	public void anActionOfAMissionBecomesAnUnclaimedAchievement() throws Exception {
		BaseNativeActivity activity = online();
		activity.logAction("first-battle");
		await(() -> !sent(ACHIEVEMENT).isEmpty());
		JSONObject achievement = new JSONObject(sent(ACHIEVEMENT).get(0));
		assertEquals("First battle", achievement.getString("name"));
		assertEquals(10, achievement.getInt("point"));
		// achievedDate uses today's date as yyyyMMdd, the same format as today().
		assertEquals(today(), achievement.getString("achievedDate"));
		assertEquals("first-battle", achievement.getString("action"));
		assertEquals(1, activity.getUnclaimedCount());

		// An action of no mission achieves nothing.
		int actions = server().requests("/action").size();
		activity.logAction("no-mission");
		awaitRequests("/action", actions + 1);
		assertEquals(1, sent(ACHIEVEMENT).size());
		assertEquals(1, activity.getUnclaimedCount());
	}

	@Test
	public void aClaimMovesThePointsToTheUser() throws Exception {
		BaseNativeActivity activity = online();
		activity.logAction("daily-login");
		await(() -> activity.getUnclaimedCount() == 1);

		// A date that is no date, or a day without that achievement, claims nothing.
		int claims = server().requests("/claim").size();
		// Only one of these two calls reaches the server, and neither changes the points or the
		// unclaimed count.
		activity.claim("daily-login", "yesterday");
		activity.claim("daily-login", "19990101");
		awaitRequests("/claim", claims + 1);
		assertEquals(claims + 1, server().requests("/claim").size());
		assertEquals(0, activity.getPoint());
		assertEquals(1, activity.getUnclaimedCount());

		activity.claim("daily-login", today());
		// Claiming today's achievement adds its 2 points and clears the unclaimed count, and the
		// latest user message shows the new points.
		await(() -> activity.getPoint() == 2);
		assertEquals(0, activity.getUnclaimedCount());
		assertEquals(2, new JSONObject(sent(USER).get(sent(USER).size() - 1)).getInt("point"));
	}

	@Test
	public void openPortalAndOpenSigninOpenTheServersPages() throws Exception {
		BaseNativeActivity activity = online();
		activity.openPortal();
		shadowOf(Looper.getMainLooper()).idle();
		Intent portal = shadowOf(activity).getNextStartedActivity();
		assertEquals(RakutenRewardBrowserActivity.class.getName(), portal.getComponent().getClassName());
		String url = portal.getStringExtra("weburl");
		// The portal URL is the server's /portal path with a token query.
		assertTrue(url, url.startsWith(server().baseUrl() + "/portal?token="));

		activity.openSignin();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("weburl")
				.startsWith(server().baseUrl() + "/signin"));
	}

	@Test
	public void uiEnabledHoldsAndShowsTheNoticeOfAnAchievement() throws Exception {
		BaseNativeActivity activity = online();
		activity.logAction("first-battle");
		await(() -> activity.getUnclaimedCount() == 1);
		// With the UI disabled, the first achievement presents no notice.
		assertFalse(activity.isUIEnabled());
		assertFalse(RakutenReward.getInstance().isNotificationPresented());

		activity.setUIEnabled(true);
		assertTrue(activity.isUIEnabled());
		activity.logAction("first-battle");
		await(() -> activity.getUnclaimedCount() == 2);
		assertTrue(RakutenReward.getInstance().isNotificationPresented());
		// Five seconds of main-looper time let the presented notice go away.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(RakutenReward.getInstance().isNotificationPresented());

		// The setting is kept for the next session of a new process.
		BaseNativeActivity again = newActivity();
		assertFalse(again.isUIEnabled());
		again.startSession("demo-appcode");
		assertTrue(again.isUIEnabled());
	}

	@Test
	public void lifecycleHooksBindAndReleaseTheActivity() throws Exception {
		newActivity();
		// A second activity is built here, and the session manager's activity follows its resume,
		// pause and destroy.
		ActivityController<BaseNativeActivity> controller = Robolectric.buildActivity(BaseNativeActivity.class).setup();
		assertEquals(controller.get(), RewardSessionManager.getInstance().getActivity());
		controller.pause();
		assertNull(RewardSessionManager.getInstance().getActivity());
		controller.resume();
		assertEquals(controller.get(), RewardSessionManager.getInstance().getActivity());
		controller.pause().stop().destroy();
		assertNull(RewardSessionManager.getInstance().getActivity());
	}

	@Test
	public void syncCallsSendTheAppDataAndRefreshTheUser() throws Exception {
		BaseNativeActivity activity = online();
		RewardServer server = server();
		RakutenReward reward = RakutenReward.getInstance();
		// These baselines let the checks below count only this test's requests.
		int updates = server.requests("/appcode/update").size();
		int appData = server.requests("/appdata").size();
		reward.syncAppData(activity);
		awaitRequests("/appdata", appData + 1);
		// With the same code as the one saved, syncAppData sends no app-code update.
		assertEquals(updates, server.requests("/appcode/update").size());

		// A code that differs from the one last saved is sent with an app-code update first.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("jp.co.valvilio.rewardsdk.appcode", "demo-appcode-2").commit();
		AppCodeHelper.getInstance(activity).register(activity);
		reward.syncAppData(activity);
		awaitRequests("/appdata", appData + 2);
		assertEquals(updates + 1, server.requests("/appcode/update").size());
		List<RewardServer.Request> sentData = server.requests("/appdata");
		assertEquals("demo-appcode-2", sentData.get(sentData.size() - 1).params.get("appcode"));

		// A one-element array lets the lambda set a value that the test can read.
		boolean[] missionData = {false};
		reward.syncMissionData(() -> missionData[0] = true);
		activity.logAction("first-battle");
		await(() -> missionData[0]);
		int users = sent(USER).size();
		// The local user is reset, so the new user message and the unclaimed count of 1 must come
		// from the server through syncUserData.
		reward.setUser(new jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser());
		reward.syncUserData();
		await(() -> sent(USER).size() > users);
		assertEquals(1, activity.getUnclaimedCount());
	}

	@Test
	public void anUnreachableServerLeavesTheSdkOfflineAndAnActionIsSentAgain() throws Exception {
		BaseNativeActivity activity = newActivity();
		String host = System.getProperty("rewardsdk.rewardhost");
		// While the host property points at port 1 on the local machine, requests cannot reach the
		// server; finally restores the property for the rest of the test and later tests.
		System.setProperty("rewardsdk.rewardhost", "http://127.0.0.1:1");
		try {
			activity.startSession("demo-appcode");
			await(() -> !sent(STATE).isEmpty());
		} finally {
			System.setProperty("rewardsdk.rewardhost", host);
		}
		assertEquals(String.valueOf(Status.OFFLINE.ordinal()), sent(STATE).get(0));

		activity = online();
		int actions = server().requests("/action").size();
		System.setProperty("rewardsdk.rewardhost", "http://127.0.0.1:1");
		try {
			activity.logAction("first-battle");
			// The sleep and the idle give the failed send time to run, and no /action request
			// reaches the server.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.setProperty("rewardsdk.rewardhost", host);
		}
		assertEquals(actions, server().requests("/action").size());
		// With the host restored, the achievement message is still awaited, so the logged action
		// must be sent again.
		await(() -> !sent(ACHIEVEMENT).isEmpty());
	}
}
