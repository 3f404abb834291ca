/*
 * Bridges the reward SDK's callbacks to a Unity game object. getInstance creates one shared
 * listener and registers it with the SDK on first use. Unity then names the receiving object
 * through setCallbackGameObjectName, and until that is set each callback is dropped. Achievement
 * and user data are turned into JSON strings, and SDK status changes into the status ordinal,
 * before being sent with UnitySendMessage.
 */
package jp.co.obnonix.Nobu201X;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RakutenRewardUnityListener implements RakutenRewardListener {

    private static final String TAG = "RakutenReward.Unity";

    private String callbackGameObjectName;
    /**
     * Created lazily in getInstance, where synchronization keeps a second listener from being
     * registered with the SDK.
     */
    private static RakutenRewardUnityListener instance;

    private static final RakutenReward rakutenReward = RakutenReward.getInstance();

    public static synchronized RakutenRewardUnityListener getInstance() {
        if (instance == null) {
            instance = new RakutenRewardUnityListener();
            // Registration happens once, with the same instance that later calls return.
            rakutenReward.setListener(instance);
        }
        return instance;
    }

    /**
     * Call to set the C# name of the game object that handles the callbacks.
     * Callbacks are not forwarded until this has been set.
     *
     * @param name The C# game object name.
     */
    public final void setCallbackGameObjectName(String name) {
        Log.d(TAG, "Callback game object name: " + name);
        this.callbackGameObjectName = name;
    }

    /**
     * Callback from Rakuten SDK: unclaimed achievement has been updated.
     *
     * @param achievement New unclaimed achievement.
     */
    @Override
    public void onUnclaimedAchievement(MissionAchievementData achievement) {
        // Without a target name the update is discarded rather than queued, and setting a name
        // later does not replay it.
        if (this.callbackGameObjectName != null) {
            UnityPlayer.UnitySendMessage(
                    this.callbackGameObjectName,
                    "_RakutenReward_didUpdateUnclaimedAchievement",
                    getMissionAchievementJSON(achievement)
            );
        }
    }

    /**
     * Callback from Rakuten SDK: user information has been updated.
     *
     * @param rakutenRewardUser Rakuten user data.
     */
    @Override
    public void onUserUpdated(RakutenRewardUser rakutenRewardUser) {
        if (this.callbackGameObjectName != null) {
            UnityPlayer.UnitySendMessage(
                    this.callbackGameObjectName,
                    "_RakutenReward_didUpdateUser",
                    getUserJSON(rakutenRewardUser)
            );
        }
    }

    /**
     * Callback from Rakuten SDK: status of the SDK has changed.
     *
     * @param status New SDK status
     */
    @Override
    public void onSDKStateChanged(Status status) {
        Log.d(TAG, String.valueOf(this) + ".onSDKStateChanged(): " + status.name() + ", index: " + String.valueOf(status.ordinal()));
        if (this.callbackGameObjectName != null) {
            // The ordinal is sent rather than the name, so the Unity side must list the statuses
            // in the same order as the SDK enum.
            String statusIndex = String.valueOf(status.ordinal());
            UnityPlayer.UnitySendMessage(
                    this.callbackGameObjectName,
                    "_RakutenReward_didSDKStateChange",
                    statusIndex
            );
        }
    }

    /**
     * Builds one achievement object, in which null text fields become empty strings rather than
     * being left out.
     */
    private String getMissionAchievementJSON(MissionAchievementData achievement) {

        JSONObject jsonObject = new JSONObject();

        // Formats with the default locale and time zone as eight digits: year, then month, then
        // day.
        String achievedDate = new SimpleDateFormat("yyyyMMdd").format(achievement.getAchievedDate());

        try {
            jsonObject.put("name", (achievement.getName() == null) ? "" : achievement.getName());
            jsonObject.put("iconUrl", (achievement.getIconurl() == null) ? "" : achievement.getIconurl());
            jsonObject.put("instruction", (achievement.getInstruction() == null) ? "" : achievement.getInstruction());
            jsonObject.put("action", (achievement.getAction() == null) ? "" : achievement.getAction());
            jsonObject.put("isCustom", achievement.isCustom());
            jsonObject.put("notificationType", (achievement.getNotificationtype() == null) ? "" : achievement.getNotificationtype());
            jsonObject.put("point", achievement.getPoint());
            jsonObject.put("achievedDate", achievedDate);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException when trying to get achievement json: " + e);
        }

        return jsonObject.toString();
    }

    private String getUserJSON(RakutenRewardUser user) {

        JSONObject jsonObject = new JSONObject();

        // Each entry is the serialized string from getMissionAchievementJSON, not a nested object,
        // so Unity must parse each element again.
        JSONArray userAchievementsListJSONArray = new JSONArray();

        // An empty achievements list yields an empty array.
        for (int i = 0; i < user.getAchievementsList().size(); ++i) {
            userAchievementsListJSONArray.put(getMissionAchievementJSON(user.getAchievementsList().get(i)));
        }

        try {
            jsonObject.put("isSignin", user.isSignin());
            jsonObject.put("point", user.getPoint());
            jsonObject.put("unclaimedCount", user.getUnclaimed());
            jsonObject.put("achievementsListJSON", userAchievementsListJSONArray);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException when trying to get user json: " + e);
        }

        return jsonObject.toString();
    }
}
