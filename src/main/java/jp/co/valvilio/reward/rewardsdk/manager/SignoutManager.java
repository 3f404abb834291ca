package jp.co.valvilio.reward.rewardsdk.manager;

import android.content.Context;

import org.json.JSONObject;

import jp.co.valvilio.reward.rewardsdk.api.listener.RakutenRewardSignoutListener;
import jp.co.valvilio.reward.rewardsdk.config.core.ConfigManager;
import jp.co.valvilio.reward.rewardsdk.network.api.RewardApiClient;
import jp.co.valvilio.reward.rewardsdk.network.callback.RpgClientCallback;

/**
 * Signs the member out; the session goes on under the guest token that the server gives back.
 * One sign-out is pending at a time; cancel drops the pending one unanswered.
 */
public class SignoutManager {

    private static SignoutManager sInstance;
    private RakutenRewardSignoutListener mListener;
    /** Counts the sign-outs started; an answer counts only for the latest one that is pending. */
    private int mRequest;
    private boolean mPending;

    /**
     * @param context unused; callers may pass null
     */
    public static synchronized SignoutManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SignoutManager();
        }
        return sInstance;
    }

    private SignoutManager() {
    }

    public void setListener(RakutenRewardSignoutListener listener) {
        mListener = listener;
    }

    public void signout() {
        final int request = ++mRequest;
        mPending = true;
        RewardApiClient.post(ConfigManager.getInstance().getValue("rewardhost") + "/signout", new RewardApiClient.ResponseListener() {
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
                                mListener.signoutSuccess();
                            }
                        }
                    });
                } else if (mListener != null) {
                    mListener.signoutFailed();
                }
            }
        }, "token", RewardApiClient.getToken());
    }

    /**
     * Drops the pending sign-out: its answer is ignored and the listener is not told.
     */
    public void cancel() {
        mPending = false;
    }
}
