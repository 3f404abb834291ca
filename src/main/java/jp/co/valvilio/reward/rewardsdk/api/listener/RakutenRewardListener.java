package jp.co.valvilio.reward.rewardsdk.api.listener;

import jp.co.valvilio.reward.rewardsdk.api.data.MissionAchievementData;
import jp.co.valvilio.reward.rewardsdk.api.data.RakutenRewardUser;
import jp.co.valvilio.reward.rewardsdk.api.status.Status;

/**
 * Receives the SDK's events, on the main thread.
 */
public interface RakutenRewardListener {

    /** A logged action achieved a mission; the achievement waits to be claimed. */
    void onUnclaimedAchievement(MissionAchievementData unclaimedAchievement);

    /** The user data was refreshed from the server. */
    void onUserUpdated(RakutenRewardUser rakutenRewardUser);

    /** The SDK's state was set. */
    void onSDKStateChanged(Status status);
}
