package jp.co.valvilio.reward.rewardsdk.api.listener;

/**
 * Hears how a sign-in started with RakutenReward.doSignin ended; a cancelled one is not told.
 */
public interface RakutenRewardSigninListener {

    /** Signed in; the user data was already refreshed. */
    void signinSuccess();

    /** The credentials were refused or the server could not be reached. */
    void signinFailed();
}
