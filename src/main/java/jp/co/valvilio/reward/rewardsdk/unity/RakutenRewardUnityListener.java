/*
 * Forwards reward SDK events to Unity as UnitySendMessage calls on a game object whose name Unity
 * supplies. getInstance lazily creates the single instance and also registers it as the SDK's
 * listener, so events flow only after getInstance has been called once. Each callback checks
 * callbackGameObjectName and drops the event while that name is null. Achievement and user data
 * are sent as JSON strings, and state changes are sent as the ordinal of Status.
 */
package jp.co.valvilio.reward.rewardsdk.unity;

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

public class RakutenRewardUnityListener implements RakutenRewardListener
{
    private static final String TAG = "RakutenReward.Unity";
    private static RakutenRewardUnityListener instance = null;
    /**
     * Fetched once when the class loads, so getInstance always registers with this same SDK
     * object.
     */
    private static final RakutenReward rakutenReward = RakutenReward.getInstance();
    /**
     * Null until setCallbackGameObjectName is called. Events that arrive earlier are dropped, not
     * queued.
     */
    private String callbackGameObjectName;

    /**
     * Synchronized, so concurrent first calls cannot create two instances or register the listener
     * twice.
     */
    public static synchronized RakutenRewardUnityListener getInstance()
    {
        if (instance == null)
        {
            instance = new RakutenRewardUnityListener();
            rakutenReward.setListener(instance);
        }

        return instance;
    }

    public final void setCallbackGameObjectName(String objectName)
    {
        Log.d(TAG, "Callback game object name: " + objectName);
        callbackGameObjectName = objectName;
    }

    /**
     * Forwards an unclaimed achievement to the Unity callback object as JSON.
     *
     * @param unclaimedAchievement The unclaimed achievement.
     */
    @Override
    public void onUnclaimedAchievement(MissionAchievementData unclaimedAchievement)
    {
        if (callbackGameObjectName != null)
        {
            UnityPlayer.UnitySendMessage(callbackGameObjectName, "_RakutenReward_didUpdateUnclaimedAchievement", getMissionAchievementJSON(unclaimedAchievement));
        }
    }

    /**
     * Forwards updated user data to the Unity callback object as JSON.
     *
     * @param rakutenRewardUser The updated user object.
     */
    @Override
    public void onUserUpdated(RakutenRewardUser rakutenRewardUser)
    {
        if (callbackGameObjectName != null)
        {
            UnityPlayer.UnitySendMessage(callbackGameObjectName, "_RakutenReward_didUpdateUser", getUserJSON(rakutenRewardUser));
        }
    }

    /**
     * Invoked when the SDK state changes.
     * @param status New status.
     */
    @Override
    public void onSDKStateChanged(Status status)
    {
        Log.d(TAG, this + ".onSDKStateChanged(): " + status.name() + ", index: " + String.valueOf(status.ordinal()));
        if (callbackGameObjectName != null)
        {
            // The ordinal is sent as a decimal string, so the third Status constant becomes "2".
            // Unity must use the same ordering.
            String statusIndex = String.valueOf(status.ordinal());
            UnityPlayer.UnitySendMessage(callbackGameObjectName, "_RakutenReward_didSDKStateChange", statusIndex);
        }
    }

    private String getMissionAchievementJSON(MissionAchievementData achievement)
    {
        JSONObject jsonObject = new JSONObject();
        // Uses the same yyyyMMdd pattern that BaseNativeActivity.claim parses, so a date sent from
        // here can be passed back to claim.
        String achievedDate = new SimpleDateFormat("yyyyMMdd").format(achievement.getAchievedDate());
        try
        {
            // Null strings become empty strings, so Unity finds each of these keys with a string
            // value.
            jsonObject.put("name", achievement.getName() == null ? "" : achievement.getName());
            jsonObject.put("iconUrl", achievement.getIconurl() == null ? "" : achievement.getIconurl());
            jsonObject.put("instruction", achievement.getInstruction() == null ? "" : achievement.getInstruction());
            jsonObject.put("action", achievement.getAction() == null ? "" : achievement.getAction());
            jsonObject.put("isCustom", achievement.isCustom());
            jsonObject.put("notificationType", achievement.getNotificationtype() == null ? "" : achievement.getNotificationtype());
            jsonObject.put("point", achievement.getPoint());
            jsonObject.put("achievedDate", achievedDate);
        }
        catch(JSONException e)
        {
            // The object built so far is still returned, so Unity may receive only some of the
            // keys.
            Log.e(TAG, "JSONException when trying to get achievement json: " + e);
        }
        return jsonObject.toString();
    }

    private String getUserJSON(RakutenRewardUser user)
    {
        JSONObject jsonObject = new JSONObject();
        JSONArray userAchievementsListJSONArray = new JSONArray();
        for(int i = 0; i < user.getAchievementsList().size(); i++)
        {
            // Each achievement is added as a JSON string, not as a nested object, so Unity has to
            // parse each array element a second time.
            userAchievementsListJSONArray.put(getMissionAchievementJSON(user.getAchievementsList().get(i)));
        }

        try
        {
            jsonObject.put("isSignin", user.isSignin());
            jsonObject.put("point", user.getPoint());
            jsonObject.put("unclaimedCount", user.getUnclaimed());
            jsonObject.put("achievementsListJSON", userAchievementsListJSONArray);
        }
        catch(JSONException e)
        {
            Log.e(TAG, "JSONException when trying to get user json: " + e);
        }
        return jsonObject.toString();
    }
}
