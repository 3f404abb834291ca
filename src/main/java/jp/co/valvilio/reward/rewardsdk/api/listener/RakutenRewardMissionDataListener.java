package jp.co.valvilio.reward.rewardsdk.api.listener;

/**
 * Hears when mission data arrives: with a session's user data, and with each new achievement.
 */
public interface RakutenRewardMissionDataListener {

    void updateMissionData();
}
