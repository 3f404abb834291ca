/* Stand-in for the AppLovin ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package com.applovin.sdk;

public class AppLovinAd {

    private final String zoneId;

    public AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }
}
