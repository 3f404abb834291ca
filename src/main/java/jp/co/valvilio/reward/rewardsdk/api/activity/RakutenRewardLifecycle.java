package jp.co.valvilio.reward.rewardsdk.api.activity;

import android.app.Activity;

import jp.co.valvilio.reward.rewardsdk.session.RewardSessionManager;

/**
 * Hooks for the app's activity: the SDK opens its screens and shows its notices from the activity
 * bound while it is started and resumed, and lets it go when it pauses or is destroyed.
 */
public final class RakutenRewardLifecycle {

    private RakutenRewardLifecycle() {
    }

    public static void onStart(Activity activity) {
        RewardSessionManager.getInstance().bindActivity(activity);
    }

    public static void onResume(Activity activity) {
        RewardSessionManager.getInstance().bindActivity(activity);
    }

    public static void onPause(Activity activity) {
        if (RewardSessionManager.getInstance().getActivity() == activity) {
            RewardSessionManager.getInstance().releaseActivity();
        }
    }

    public static void onDestroy() {
        RewardSessionManager.getInstance().releaseActivity();
    }
}
