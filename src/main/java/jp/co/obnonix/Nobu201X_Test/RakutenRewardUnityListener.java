/*
 * Forwards reward SDK callbacks to a Unity GameObject as UnitySendMessage calls. getInstance
 * creates one shared listener and registers it with the SDK only on its first call. Each callback
 * is dropped until setCallbackGameObjectName supplies a target object. Achievement and user data
 * are turned into JSON strings, and SDK state changes are sent as the enum's ordinal.
 */
package jp.co.obnonix.Nobu201X_Test;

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
    private static final RakutenReward rakutenReward =
            RakutenReward.getInstance();
    /**
     * Lazily created shared listener; only getInstance assigns it.
     */
    private static RakutenRewardUnityListener instance;

    // You can set this to any Unity GameObject you like.
    private String callbackGameObjectName;

    /**
     * Synchronized so that concurrent first calls create one instance and call setListener once.
     */
    public static synchronized RakutenRewardUnityListener getInstance() {
        if (instance == null) {
            instance = new RakutenRewardUnityListener();
            rakutenReward.setListener(instance);
        }
        return instance;
    }

    /**
     * Until this is called, every callback below finds a null name and sends nothing.
     */
    public final void setCallbackGameObjectName(String name) {
        Log.d(TAG, "Callback game object name: " + name);
        callbackGameObjectName = name;
    }

    @Override
    public void onUnclaimedAchievement(
            MissionAchievementData missionAchievementData) {
        if (callbackGameObjectName != null) {
            UnityPlayer.UnitySendMessage(
                    callbackGameObjectName,
                    "_RakutenReward_didUpdateUnclaimedAchievement",
                    getMissionAchievementJSON(missionAchievementData));
        }
    }

    @Override
    public void onUserUpdated(RakutenRewardUser rakutenRewardUser) {
        if (callbackGameObjectName != null) {
            UnityPlayer.UnitySendMessage(
                    callbackGameObjectName,
                    "_RakutenReward_didUpdateUser",
                    getUserJSON(rakutenRewardUser));
        }
    }

    @Override
    public void onSDKStateChanged(Status status) {
    	Log.d(TAG, this + ".onSDKStateChanged(): " + status.name() + ", index: " + String.valueOf(status.ordinal()));
        if (callbackGameObjectName != null) {
        	// The ordinal is the Status constant's position, so the first constant arrives as "0";
        	// reordering the enum changes what Unity receives.
        	String statusIndex = String.valueOf(status.ordinal());
            UnityPlayer.UnitySendMessage(
                    callbackGameObjectName,
                    "_RakutenReward_didSDKStateChange",
                    statusIndex);
        }
    }

    private String getMissionAchievementJSON(MissionAchievementData missionAchievementData) {
        JSONObject missionAchievementJSONObj = new JSONObject();
        // Convert date format to yyyyMMdd e.g. 20160103
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String achievedDate = sdf.format(missionAchievementData.getAchievedDate());
        try {
            // Null strings become "", so Unity always receives these four keys as strings;
            // isCustom and point keep their own JSON types.
            missionAchievementJSONObj.put("name", missionAchievementData.getName() == null ? "" : missionAchievementData.getName());
            missionAchievementJSONObj.put("iconUrl", missionAchievementData.getIconurl() == null ? "" : missionAchievementData.getIconurl());
            missionAchievementJSONObj.put("instruction", missionAchievementData.getInstruction() == null ? "" : missionAchievementData.getInstruction());
            missionAchievementJSONObj.put("action", missionAchievementData.getAction() == null ? "" : missionAchievementData.getAction());
            missionAchievementJSONObj.put("isCustom", missionAchievementData.isCustom());
            missionAchievementJSONObj.put("notificationType", missionAchievementData.getNotificationtype() == null ? "" : missionAchievementData.getNotificationtype());
            missionAchievementJSONObj.put("point", missionAchievementData.getPoint());
            missionAchievementJSONObj.put("achievedDate", achievedDate);
        } catch (JSONException jsonException) {
            // On failure, the keys already added stay, and a partial object is still returned.
            Log.e(TAG, "JSONException when trying to get achievement json: " + jsonException);
        }

        return missionAchievementJSONObj.toString();
    }

    private String getUserJSON(RakutenRewardUser rakutenRewardUser) {
        JSONObject userJSONObj = new JSONObject();
        JSONArray userAchievementsListJSONArray = new JSONArray();

        // Each achievement is added as a JSON string, not a nested object, so the array looks like
        // ["{\"name\":\"…\",…}"] and each entry must be parsed again.
        for (int i = 0; i < rakutenRewardUser.getAchievementsList().size(); i++) {
        	userAchievementsListJSONArray.put(getMissionAchievementJSON(rakutenRewardUser.getAchievementsList().get(i)));
        }

        try {
        	userJSONObj.put("isSignin", rakutenRewardUser.isSignin());
        	userJSONObj.put("point", rakutenRewardUser.getPoint());
        	userJSONObj.put("unclaimedCount", rakutenRewardUser.getUnclaimed());
        	// The array is nested directly; the key's "JSON" suffix refers to its string elements.
        	userJSONObj.put("achievementsListJSON", userAchievementsListJSONArray);
        } catch (JSONException jsonException) {
            Log.e(TAG, "JSONException when trying to get user json: " + jsonException);
        }

        return userJSONObj.toString();
    }
}
