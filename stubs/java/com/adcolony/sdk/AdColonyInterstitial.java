/*
 * Stand-in for the AdColony ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns.
 * An ad plays once: once shown it has expired.
 */
package com.adcolony.sdk;

import stubs.adnetworks.StandIns;

public class AdColonyInterstitial {

    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean expired;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean show() {
        if (expired) {
            return false;
        }
        expired = true;
        StandIns.later(() -> {
            listener.onOpened(this);
            if (StandIns.listed("adcolony_rewarded", zoneId) && AdColony.rewardListener != null) {
                AdColony.rewardListener.onReward(new AdColonyReward(true));
            }
            listener.onClosed(this);
        });
        return true;
    }
}
