package jp.co.valvilio.reward.rewardsdk.api.listener;

/**
 * Hears how a sign-out started with RakutenReward.doSignout ended; a cancelled one is not told.
 */
public interface RakutenRewardSignoutListener {

    /** Signed out; the user data was already refreshed. */
    void signoutSuccess();

    /** The server refused or could not be reached. */
    void signoutFailed();
}
