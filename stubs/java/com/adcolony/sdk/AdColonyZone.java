/* Stand-in for the AdColony ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package com.adcolony.sdk;

public class AdColonyZone {

    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }
}
