/* Stand-in for the AdColony ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package com.adcolony.sdk;

public class AdColonyAppOptions {

    boolean testMode;

    public AdColonyAppOptions setTestModeEnabled(boolean enabled) {
        testMode = enabled;
        return this;
    }
}
