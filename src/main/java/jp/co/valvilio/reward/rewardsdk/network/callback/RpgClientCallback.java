package jp.co.valvilio.reward.rewardsdk.network.callback;

/**
 * Called on the main thread when a request to the reward server has done its work.
 */
public interface RpgClientCallback {

    void rpgclientcallback();
}
