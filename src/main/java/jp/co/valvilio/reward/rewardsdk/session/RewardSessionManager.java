package jp.co.valvilio.reward.rewardsdk.session;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.api.RakutenReward;
import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardListener;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;
import jp.co.valvilio.reward.rewardsdk.config.core.ConfigManager;
import jp.co.valvilio.reward.rewardsdk.manager.AppCodeHelper;
import jp.co.valvilio.reward.rewardsdk.manager.RewardActionManager;
import jp.co.valvilio.reward.rewardsdk.network.api.RewardApiClient;
import jp.co.valvilio.reward.rewardsdk.preference.PreferenceStore;
import jp.co.valvilio.reward.rewardsdk.preference.UiSettings;
import jp.co.valvilio.reward.rewardsdk.util.DateFormatter;

/**
 * The session with the reward server, the SDK's state, and the activity that the SDK shows its
 * screens and notices from.
 */
public class RewardSessionManager {

    private static final String TAG = "RakutenReward";
    /** How long the notice of an achievement stays on screen. */
    static final long NOTICE_MILLIS = 4000;

    private static RewardSessionManager sInstance;
    private Activity mActivity;
    private View mNotice;

    public static synchronized RewardSessionManager getInstance() {
        if (sInstance == null) {
            sInstance = new RewardSessionManager();
        }
        return sInstance;
    }

    private RewardSessionManager() {
    }

    public void bindActivity(Activity activity) {
        if (mActivity != activity) {
            dismissNotification();
        }
        mActivity = activity;
    }

    /**
     * Lets the bound activity go, with the notice on it.
     */
    public void releaseActivity() {
        dismissNotification();
        mActivity = null;
    }

    /**
     * @return the activity that the SDK opens its screens from, or null
     */
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Starts a session for the registered app code: the server accepts it (ONLINE, then the user
     * data), refuses it (APPCODEINVALID) or cannot be reached (OFFLINE).
     */
    public void startSession(Context context) {
        final Context appContext = context.getApplicationContext();
        RakutenReward.getInstance().syncUiEnabled(UiSettings.isUiEnabled(appContext));
        final String appCode = AppCodeHelper.getInstance(appContext).getAppCode();
        if (!AppCodeHelper.isValidAppCode(appCode)) {
            setStatus(Status.APPCODEINVALID);
            return;
        }
        try {
            RewardApiClient.sendAppData(ConfigManager.getInstance().getValue("rewardhost"), appCode,
                    DateFormatter.formatDate(new Date()), RewardApiClient.getToken(),
                    new RewardApiClient.ResponseListener() {
                        @Override
                        public void onResponse(int status, JSONObject body) {
                            if (status == 200 && body.has("token")) {
                                RewardApiClient.setToken(body.optString("token"));
                                PreferenceStore.setAppCode(appContext, appCode);
                                setStatus(Status.ONLINE);
                                RewardActionManager.getInstance().syncUserData(true, null, null);
                            } else if (status == 403) {
                                setStatus(Status.APPCODEINVALID);
                            } else {
                                setStatus(Status.OFFLINE);
                            }
                        }
                    });
        } catch (UnsupportedEncodingException e) {
            setStatus(Status.APPCODEINVALID);
        }
    }

    /**
     * Sets the SDK's state and tells the listener.
     */
    public void setStatus(Status status) {
        RakutenReward.getInstance().setStatus(status);
        RakutenRewardListener listener = RakutenReward.getInstance().getListener();
        if (listener != null) {
            listener.onSDKStateChanged(status);
        }
    }

    /**
     * Shows the SDK's notice of an achievement on the bound activity, while the UI is enabled.
     * It goes after a few seconds, or when tapped.
     */
    public void showNotification(MissionAchievementData achievement) {
        if (mActivity == null || !RakutenReward.getInstance().isUiEnabled()) {
            return;
        }
        dismissNotification();
        TextView notice = new TextView(mActivity);
        notice.setText(achievement.getName() + "  +" + achievement.getPoint() + " pt");
        notice.setTextColor(Color.WHITE);
        notice.setBackgroundColor(Color.rgb(0x20, 0x60, 0x30));
        notice.setPadding(24, 24, 24, 24);
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissNotification();
            }
        });
        mActivity.addContentView(notice, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        mNotice = notice;
        final View shown = notice;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mNotice == shown) {
                    dismissNotification();
                }
            }
        }, NOTICE_MILLIS);
    }

    /**
     * @return true while the SDK's notice of an achievement is on screen
     */
    public boolean hasNotification() {
        return mNotice != null;
    }

    private void dismissNotification() {
        if (mNotice != null && mNotice.getParent() != null) {
            ((ViewGroup) mNotice.getParent()).removeView(mNotice);
        }
        mNotice = null;
    }

    /**
     * Tells the user that this Android version does not support the SDK's screens.
     */
    public void showUnsupportedMessage() {
        if (mActivity != null) {
            Toast.makeText(mActivity, "This Android version does not support this feature.", Toast.LENGTH_LONG).show();
        } else {
            Log.d(TAG, "This Android version does not support this feature.");
        }
    }
}
