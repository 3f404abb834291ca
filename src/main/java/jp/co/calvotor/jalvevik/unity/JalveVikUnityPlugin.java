/*
 * Bridges a Unity game to the JalveVik video-ad SDK on Android. Unity code calls the public
 * methods on a plugin built around the host Activity. SDK events come back as JSON strings sent by
 * UnityPlayer.UnitySendMessage to the game object named by jalveVikObjectName. connect has to run
 * first, because it registers the listener that produces all of those callbacks. The show and
 * query methods forward straight to JalveVik's static calls on the caller's thread, while connect
 * and toast post their work to the activity's UI thread.
 */
package jp.co.calvotor.jalvevik.unity;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import jp.jalvevik.sdk.FailConnectReason;
import jp.jalvevik.sdk.JalveVik;
import jp.jalvevik.sdk.JalveVikListener;

import org.json.JSONException;
import org.json.JSONObject;

public class JalveVikUnityPlugin
{
    /**
     * Host activity, set by the constructor. toast and connect use it both as the SDK context and
     * to post work to its UI thread, so it must not be null.
     */
    private Activity currentActivity;

    private static final String logtag = "JalveVikUnityPlugin";

    /**
     * Receiver of every callback message; it must match the name of a GameObject in the Unity
     * scene.
     */
    private static final String jalveVikObjectName = "JalveVik";


    /**
     * Holds the most recently constructed plugin; constructing another one replaces it.
     */
    protected static JalveVikUnityPlugin instance;

    public void toast(final String message) {
        // A Toast has to be shown from the UI thread, so the call is posted to the activity
        // instead of running on the caller's thread.
        currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
            } });
    }

    public JalveVikUnityPlugin(Activity activity) {

        currentActivity = activity;
        instance = this;
    }

    public void connect(final String appId,final String secretKey,String[] zoneIdArray) {

        // JalveVik.connect takes a List, so the array is copied into one. A null array throws
        // NullPointerException here, and an empty array passes an empty list.
        final List<String> zoneIds = new ArrayList<String>();
        for (int i = 0; i < zoneIdArray.length; i++) {
            zoneIds.add(zoneIdArray[i]);
        }

        // The SDK connect is posted to the UI thread. This method returns before the connection
        // starts, and its outcome arrives only through the listener below.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                JalveVik.connect(currentActivity, appId, secretKey, zoneIds, new JalveVikListener() {
                    @Override
                    public void onVideoAdsAvailabilityChange(String zoneId, boolean available) {

                        // Builds a payload such as {"zoneId":"z1","available":true} for
                        // OnVideoAvailabilityChange.
                        JSONObject sendObj = new JSONObject();
                        try {

                            sendObj.put("zoneId", zoneId);
                            sendObj.put("available", available);
                            UnityPlayer.UnitySendMessage(jalveVikObjectName,
                                    "OnVideoAvailabilityChange",
                                    sendObj.toString()
                            );
                        } catch (JSONException  e) {

                            // A JSONException is only logged at debug level, so Unity receives no
                            // message for that event.
                            Log.d(logtag, "onVideoAdsAvailabilityChange JSONException:" + e.toString());
                        }
                    }

                    @Override
                    public void onVideoAdsOpen(String zoneId) {

                        JSONObject sendObj = new JSONObject();
                        try {

                            sendObj.put("zoneId", zoneId);
                            // Open and close both go to OnVideoPlay and are told apart by type: 1
                            // here for open, and 2 in onVideoAdsClose.
                            sendObj.put("type", 1);
                            UnityPlayer.UnitySendMessage(jalveVikObjectName,
                                    "OnVideoPlay",
                                    sendObj.toString()
                            );
                        } catch (JSONException e) {

                            Log.d(logtag, "onVideoAdsOpen JSONException:" + e.toString());
                        }
                    }

                    @Override
                    public void onVideoAdsClose(String zoneId) {

                        JSONObject sendObj = new JSONObject();
                        try {

                            sendObj.put("zoneId", zoneId);
                            sendObj.put("type", 2);
                            UnityPlayer.UnitySendMessage(jalveVikObjectName,
                                    "OnVideoPlay",
                                    sendObj.toString()
                            );
                        } catch (JSONException e) {
                            Log.d(logtag, "onVideoAdsClose JSONException:" + e.toString());
                        }
                    }

                    @Override
                    public void onVideoAdsReward(boolean isSuccess) {

                        JSONObject sendObj = new JSONObject();
                        try {

                            // The reward event carries no zoneId, only whether the reward
                            // succeeded.
                            sendObj.put("isSuccess", isSuccess);
                            UnityPlayer.UnitySendMessage(jalveVikObjectName,
                                    "OnVideoReward",
                                    sendObj.toString()
                            );
                        } catch (JSONException e) {

                            Log.d(logtag, "onVideoAdsReward JSONException:" + e.toString());
                        }
                    }

                    @Override
                    public void onConnectFailed(FailConnectReason failConnectReason) {

                        JSONObject sendObj = new JSONObject();
                        try {

                            // Sends the enum ordinal rather than its name. The Unity side must map
                            // the numbers in FailConnectReason's declaration order, and reordering
                            // that enum changes what Unity receives.
                            sendObj.put("failConnectReason", failConnectReason.ordinal());
                            UnityPlayer.UnitySendMessage(jalveVikObjectName,
                                    "OnConnectFailed",
                                    sendObj.toString()
                            );
                        } catch (JSONException e) {

                            Log.d(logtag, "onConnectFailed JSONException:" + e.toString());
                        }
                    }
                }, JalveVik.TYPE_UNITY);
            }
        });
    }

    public void setTestDevice(boolean flag, String advertisementId) {

        JalveVik.setTestDevice(flag, advertisementId);
    }

    public void showRewardVideo(String zoneId) {

        JalveVik.showReward(zoneId);
    }

    public void showInterstitialVideo(String zoneId) {

        JalveVik.showInterstitial(zoneId);
    }

    public boolean isReady(String zoneId) {

        return JalveVik.isReady(zoneId);

    }

    // バージョン
    public String getVersion() {

        // Hard-coded plugin version, kept separate from whatever getLastErrorMessage or the SDK
        // reports.
        return "1.0.0";
    }

    public String getLastErrorMessage() {

        return JalveVik.getLastErrorMessage();
    }

    // 接続フラグ
    public boolean isConnect() {

        return JalveVik.isConnect();
    }
}
