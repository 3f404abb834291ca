/*
 * Stand-in for the AdColony ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns.
 * A zone fills when the data file lists it under "adcolony"; the zones under
 * "adcolony_rewarded" reward.
 */
package com.adcolony.sdk;

import android.app.Activity;

import stubs.adnetworks.StandIns;

public final class AdColony {

    static AdColonyRewardListener rewardListener;
    static AdColonyAppOptions appOptions;

    private AdColony() {
    }

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        return true;
    }

    public static boolean setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
        return true;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        StandIns.later(() -> {
            if (StandIns.listed("adcolony", zoneId)) {
                listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
            } else {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            }
        });
        return true;
    }
}
