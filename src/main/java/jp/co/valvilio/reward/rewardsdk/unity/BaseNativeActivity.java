/*
 * Unity activity that ties a reward SDK to the Android lifecycle and exposes plain methods for
 * Unity code to call. Each lifecycle callback runs the UnityPlayerActivity version first and then
 * the SDK's matching lifecycle hook. startSession stores the app code in the default shared
 * preferences before asking the SDK to sync, so those two steps must stay in that order. Calls
 * that open SDK screens or claim a mission are posted to the UI thread, while the getters,
 * logAction and setUIEnabled run on the caller's thread.
 */
package jp.co.valvilio.reward.rewardsdk.unity;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.webkit.CookieSyncManager;

import com.unity3d.player.UnityPlayerActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.activity.RakutenRewardLifecycle;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;

public class BaseNativeActivity extends UnityPlayerActivity
{
    /**
     * Preference key under which startSession stores the app code.
     */
    private static final String APPCODE_KEY = "jp.co.valvilio.rewardsdk.appcode";
    private static final String TAG = "RakutenReward.Unity";

    /**
     * Static, so Unity can set the name without an activity reference. Calling getInstance also
     * creates the listener singleton, which registers itself with the SDK on first use.
     */
    public static final void setCallbackGameObjectName(String objectName)
    {
        Log.d(TAG, "Callback game object name: " + objectName);
        RakutenRewardUnityListener.getInstance().setCallbackGameObjectName(objectName);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // CookieSyncManager needs createInstance before use on versions below Lollipop; newer
        // versions skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            CookieSyncManager.createInstance(getApplicationContext());
        }

        RakutenRewardLifecycle.onStart(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        RakutenRewardLifecycle.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        RakutenRewardLifecycle.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        RakutenRewardLifecycle.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    public void startSession(String appCode)
    {
        // The code is saved first and syncAppCode runs afterwards. Because apply updates the
        // in-memory preferences at once, any read of them during the sync already sees the new
        // value.
        setAppCodeFromCode(appCode);
        RakutenReward.getInstance().syncAppCode(this);
    }

    public void openPortal()
    {
        runOnUiThread(new Runnable()
        {
            public void run() {
                RakutenReward.getInstance().openPortal();
            }
        });
    }

    public void openSignin()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                RakutenReward.getInstance().openSignin();
            }
        });
    }

    public void logAction(String actionName)
    {
        RakutenReward.getInstance().logAction(actionName);
    }

    public void claim(String actionName, String achievedDateString)
    {
        final MissionAchievementData missionAchievementData = new MissionAchievementData();
        missionAchievementData.setAction(actionName);
        try
        {
            // The string must match the yyyyMMdd pattern: eight digits, four for the year, then
            // two for the month and two for the day. SimpleDateFormat is lenient by default, so an
            // out-of-range month or day rolls over instead of failing.
            Date achievedDate = new SimpleDateFormat("yyyyMMdd").parse(achievedDateString);
            missionAchievementData.setAchievedDate(achievedDate);
            // The claim is posted to the UI thread only after the date has been set. A parse
            // failure reaches the catch first, so nothing is claimed.
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    missionAchievementData.claim();
                }
            });
        } catch(ParseException e)
        {
            Log.e(TAG, "Failed to parse date: " + achievedDateString);
        }
    }

    public void setUIEnabled(boolean enabled)
    {
        RakutenReward.getInstance().setUiEnabled(this, enabled);
    }

    public int getPoint()
    {
        return RakutenReward.getInstance().getUser().getPoint();
    }

    public int getUnclaimedCount()
    {
        return RakutenReward.getInstance().getUser().getUnclaimed();
    }

    public String getVersion()
    {
        return RakutenReward.getInstance().getVersion();
    }

    public boolean isSignin()
    {
        return RakutenReward.getInstance().getUser().isSignin();
    }

    public boolean isOptedOut()
    {
        return RakutenReward.getInstance().isOptedOut();
    }

    public boolean isUIEnabled()
    {
        return RakutenReward.getInstance().isUiEnabled();
    }

    private void setAppCodeFromCode(String appCode)
    {
        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        spf.edit().putString(APPCODE_KEY, appCode).apply();
    }
}
