/*
 * Stand-in for the AppLovin ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns.
 * A zone has an ad when the data file lists it under "applovin"; any other fails with 204.
 */
package com.applovin.sdk;

import stubs.adnetworks.StandIns;

public abstract class AppLovinSdk {

    public static final String VERSION = "6.0.0-standin";

    public AppLovinAdService getAdService() {
        return AppLovinSdk::load;
    }

    public static void load(String zoneId, AppLovinAdLoadListener listener) {
        StandIns.later(() -> {
            if (StandIns.listed("applovin", zoneId)) {
                listener.adReceived(new AppLovinAd(zoneId));
            } else {
                listener.failedToReceiveAd(204);
            }
        });
    }
}
