package jp.co.valvilio.reward.rewardsdk.api.data;

import java.util.Date;

import jp.co.valvilio.reward.rewardsdk.manager.RewardActionManager;

/**
 * A mission that an action achieved on a date: what the mission is and the points it gives.
 * The action and the achieved date name it when it is claimed.
 */
public class MissionAchievementData {

    private String name;
    private String iconurl;
    private String instruction;
    private String action;
    private boolean custom;
    private String notificationtype;
    private int point;
    private Date achievedDate;

    /**
     * Claims this achievement: the server moves its points to the user, and the listener hears
     * the updated user. Nothing is claimed when no unclaimed achievement has this action and date.
     */
    public void claim() {
        RewardActionManager.getInstance().claim(this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIconurl() {
        return iconurl;
    }

    public void setIconurl(String iconurl) {
        this.iconurl = iconurl;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public String getNotificationtype() {
        return notificationtype;
    }

    public void setNotificationtype(String notificationtype) {
        this.notificationtype = notificationtype;
    }

    public int getPoint() {
        return point;
    }

    public void setPoint(int point) {
        this.point = point;
    }

    public Date getAchievedDate() {
        return achievedDate;
    }

    public void setAchievedDate(Date achievedDate) {
        this.achievedDate = achievedDate;
    }
}
