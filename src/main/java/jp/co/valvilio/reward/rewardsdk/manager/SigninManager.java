package jp.co.valvilio.reward.rewardsdk.manager;

import android.content.Context;

import org.json.JSONObject;

import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSigninListener;
import jp.co.valvilio.reward.rewardsdk.config.core.ConfigManager;
import jp.co.valvilio.reward.rewardsdk.network.api.RewardApiClient;
import jp.co.valvilio.reward.rewardsdk.network.callback.RpgClientCallback;

/**
 * Signs the user in with the sign-in service's credentials; the session then goes on under the
 * member's token. One sign-in is pending at a time; cancel drops the pending one unanswered.
 */
public class SigninManager {

    private static SigninManager sInstance;
    private RakutenRewardSigninListener mListener;
    /** Counts the sign-ins started; an answer counts only for the latest one that is pending. */
    private int mRequest;
    private boolean mPending;

    /**
     * @param context unused; callers may pass null
     */
    public static synchronized SigninManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SigninManager();
        }
        return sInstance;
    }

    private SigninManager() {
    }

    public void setListener(RakutenRewardSigninListener listener) {
        mListener = listener;
    }

    public void signin(String name, String password) {
        final int request = ++mRequest;
        mPending = true;
        RewardApiClient.post(ConfigManager.getInstance().getValue("rewardhost") + "/signin", new RewardApiClient.ResponseListener() {
            @Override
            public void onResponse(int status, JSONObject body) {
                if (!mPending || request != mRequest) {
                    return;
                }
                mPending = false;
                if (status == 200 && body.has("token")) {
                    RewardActionManager.getInstance().syncUserData(false, body.optString("token"), new RpgClientCallback() {
                        @Override
                        public void rpgclientcallback() {
                            if (mListener != null) {
                                mListener.signinSuccess();
                            }
                        }
                    });
                } else if (mListener != null) {
                    mListener.signinFailed();
                }
            }
        }, "name", name, "password", password, "token", RewardApiClient.getToken());
    }

    /**
     * Drops the pending sign-in: its answer is ignored and the listener is not told.
     */
    public void cancel() {
        mPending = false;
    }
}
