/*
 * Sends the user's actions, claims and user-data refreshes to the reward server through
 * RewardApiClient, and turns the JSON answers into RakutenRewardUser and MissionAchievementData
 * objects. Every answer is handled on the main thread, where RewardApiClient delivers it. A
 * successful answer replaces the user held by RakutenReward before the listener hears it; an
 * achievement also reaches the session's notice and the mission callback. Web screens start from
 * the activity that RewardSessionManager holds, with the current token added to the URL. The
 * single instance keeps only the mission callback, and the token lives in RewardApiClient.
 */
package jp.co.valvilio.reward.rewardsdk.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.activity.RakutenRewardBrowserActivity;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardListener;
import jp.co.valvilio.reward.rewardsdk.config.core.ConfigManager;
import jp.co.valvilio.reward.rewardsdk.network.api.RewardApiClient;
import jp.co.valvilio.reward.rewardsdk.network.callback.RpgClientCallback;
import jp.co.valvilio.reward.rewardsdk.session.RewardSessionManager;
import jp.co.valvilio.reward.rewardsdk.util.DateFormatter;

/**
 * What the user does through the SDK: actions, claims, the user data and the web screens.
 */
public class RewardActionManager {

    private static final String TAG = "RakutenReward";
    /** How often an action is sent again while the server cannot be reached, and how long apart. */
    static final int MAX_RETRIES = 3;
    /**
     * An action is therefore sent at most four times: once, then three more, each started 2000 ms
     * after the previous send came back unreachable.
     */
    static final long RETRY_MILLIS = 2000;

    private static RewardActionManager sInstance;
    /**
     * Told after an achievement arrives, and after syncUserData when it asks for mission data;
     * while null, nobody is told.
     */
    private RpgClientCallback mMissionCallback;

    public static synchronized RewardActionManager getInstance() {
        if (sInstance == null) {
            sInstance = new RewardActionManager();
        }
        return sInstance;
    }

    private RewardActionManager() {
    }

    /**
     * Sets the callback told when mission data arrives.
     */
    public void setMissionCallback(RpgClientCallback callback) {
        mMissionCallback = callback;
    }

    public void openPortal() {
        openWebScreen("rewardportal");
    }

    public void openSignin() {
        openWebScreen("rewardsignin");
    }

    private void openWebScreen(String pathKey) {
        Activity activity = RewardSessionManager.getInstance().getActivity();
        // Between a pause and the next start or resume no activity is bound, so nothing opens and
        // only a warning is logged.
        if (activity == null) {
            Log.w(TAG, "No activity to open the screen from");
            return;
        }
        ConfigManager config = ConfigManager.getInstance();
        // The URL is the rewardhost setting followed by the path setting; ConfigManager gives ""
        // for a missing setting, so a missing path leaves only the host.
        Uri.Builder url = Uri.parse(config.getValue("rewardhost") + config.getValue(pathKey)).buildUpon();
        // Before any session there is no token, and the screen opens without the parameter.
        if (RewardApiClient.getToken() != null) {
            url.appendQueryParameter("token", RewardApiClient.getToken());
        }
        Intent intent = new Intent(activity, RakutenRewardBrowserActivity.class);
        intent.putExtra("weburl", url.build().toString());
        activity.startActivity(intent);
    }

    /**
     * Sends an action. When it achieves a mission, the listener hears the new unclaimed
     * achievement and the updated user, and the SDK's notice shows it. While the server cannot be
     * reached the action is sent again, up to MAX_RETRIES times.
     *
     * @param action     the action
     * @param retryCount how often it was sent before
     */
    public void logAction(final String action, final int retryCount) {
        RewardApiClient.post(host() + "/action", new RewardApiClient.ResponseListener() {
            @Override
            public void onResponse(int status, JSONObject body) {
                // Only the unreachable status (-1) is retried, never an HTTP error. With
                // retryCount 0, 1 or 2 another send is scheduled; at 3 the answer falls through to
                // the warning below.
                if (status == RewardApiClient.UNREACHABLE && retryCount < MAX_RETRIES) {
                    // Posting with a delay to the main looper waits without blocking, then
                    // re-enters logAction with the count raised by one.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logAction(action, retryCount + 1);
                        }
                    }, RETRY_MILLIS);
                } else if (status == 200 && body.has("achievement")) {
                    MissionAchievementData achievement = achievement(body.optJSONObject("achievement"));
                    // The user is set before the listener calls, so onUserUpdated gets the new
                    // user. A missing user object yields a default one: signed out, 0 points, no
                    // achievements.
                    RakutenReward.getInstance().setUser(user(body.optJSONObject("user")));
                    RakutenRewardListener listener = RakutenReward.getInstance().getListener();
                    if (listener != null) {
                        listener.onUnclaimedAchievement(achievement);
                        listener.onUserUpdated(RakutenReward.getInstance().getUser());
                    }
                    // The notice shows even when no listener is set.
                    RewardSessionManager.getInstance().showNotification(achievement);
                    if (mMissionCallback != null) {
                        mMissionCallback.rpgclientcallback();
                    }
                } else if (status != 200) {
                    Log.w(TAG, "logAction " + action + ": " + status + " " + body);
                }
            }
        }, "token", RewardApiClient.getToken(), "action", action);
    }

    /**
     * Claims an unclaimed achievement, named by its action and achieved date.
     */
    public void claim(MissionAchievementData achievement) {
        // Both fields name the achievement on the server, so without either nothing is sent.
        if (achievement.getAction() == null || achievement.getAchievedDate() == null) {
            Log.w(TAG, "claim needs an action and an achieved date");
            return;
        }
        RewardApiClient.post(host() + "/claim", new RewardApiClient.ResponseListener() {
            @Override
            public void onResponse(int status, JSONObject body) {
                if (status == 200) {
                    updateUser(user(body.optJSONObject("user")));
                } else {
                    Log.w(TAG, "claim: " + status + " " + body);
                }
            }
        }, "token", RewardApiClient.getToken(), "action", achievement.getAction(),
                "date", DateFormatter.formatDate(achievement.getAchievedDate()));
    }

    /**
     * Refreshes the user data; the listener hears it.
     *
     * @param missionData whether the mission data callback is told too
     * @param token       the session token to use and keep, or null for the current one
     * @param callback    told after the user data was set; may be null
     */
    public void syncUserData(final boolean missionData, final String token, final RpgClientCallback callback) {
        RewardApiClient.post(host() + "/user", new RewardApiClient.ResponseListener() {
            @Override
            public void onResponse(int status, JSONObject body) {
                // On failure the token and user stay as they were, and the callback is not told.
                if (status != 200) {
                    Log.w(TAG, "syncUserData: " + status + " " + body);
                    return;
                }
                // The new token is kept only once the server answered 200 for it, and it is kept
                // before updateUser so listener code reading getToken sees it.
                if (token != null) {
                    RewardApiClient.setToken(token);
                }
                updateUser(user(body.optJSONObject("user")));
                if (missionData && mMissionCallback != null) {
                    mMissionCallback.rpgclientcallback();
                }
                if (callback != null) {
                    callback.rpgclientcallback();
                }
            }
        }, "token", token != null ? token : RewardApiClient.getToken());
    }

    private static String host() {
        return ConfigManager.getInstance().getValue("rewardhost");
    }

    private static void updateUser(RakutenRewardUser user) {
        RakutenReward.getInstance().setUser(user);
        RakutenRewardListener listener = RakutenReward.getInstance().getListener();
        if (listener != null) {
            listener.onUserUpdated(user);
        }
    }

    /**
     * Builds the user from the server's object; null gives the default user. The unclaimed count
     * comes from the list's size, not from a server field: an "unclaimed" array of two objects
     * gives getUnclaimed() of 2.
     */
    private static RakutenRewardUser user(JSONObject json) {
        RakutenRewardUser user = new RakutenRewardUser();
        if (json == null) {
            return user;
        }
        user.setSignin(json.optBoolean("signin"));
        user.setPoint(json.optInt("point"));
        List<MissionAchievementData> unclaimed = new ArrayList<MissionAchievementData>();
        JSONArray list = json.optJSONArray("unclaimed");
        // A missing "unclaimed" array leaves the list empty, so the count is 0.
        for (int i = 0; list != null && i < list.length(); i++) {
            unclaimed.add(achievement(list.optJSONObject(i)));
        }
        user.setAchievementsList(unclaimed);
        user.setUnclaimed(unclaimed.size());
        return user;
    }

    private static MissionAchievementData achievement(JSONObject json) {
        MissionAchievementData achievement = new MissionAchievementData();
        // Missing strings become null through optString with a null default; a missing custom flag
        // is false and a missing point is 0.
        achievement.setAction(json.optString("action", null));
        achievement.setName(json.optString("name", null));
        achievement.setInstruction(json.optString("instruction", null));
        achievement.setIconurl(json.optString("iconurl", null));
        achievement.setNotificationtype(json.optString("notificationtype", null));
        achievement.setCustom(json.optBoolean("custom"));
        achievement.setPoint(json.optInt("point"));
        achievement.setAchievedDate(DateFormatter.parseDate(json.optString("date", null)));
        return achievement;
    }
}
