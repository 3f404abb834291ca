package jp.co.valvilio.reward.rewardsdk.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The user as the reward server last described it: signed in or not, points, and the
 * achievements that wait to be claimed.
 */
public class RakutenRewardUser {

    private boolean signin;
    private int point;
    private int unclaimed;
    private List<MissionAchievementData> achievementsList = new ArrayList<MissionAchievementData>();

    public boolean isSignin() {
        return signin;
    }

    public void setSignin(boolean signin) {
        this.signin = signin;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    /** The number of unclaimed achievements. */
    public int getUnclaimed() {
        return unclaimed;
    }

    public void setUnclaimed(int unclaimed) {
        this.unclaimed = unclaimed;
    }

    /** The unclaimed achievements. */
    public List<MissionAchievementData> getAchievementsList() {
        return achievementsList;
    }

    public void setAchievementsList(List<MissionAchievementData> achievementsList) {
        this.achievementsList = achievementsList;
    }
}
