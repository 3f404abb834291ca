/* Stand-in for the AppLovin ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package com.applovin.sdk;

public class AppLovinSdkSettings {

    private boolean testAdsEnabled;

    public void setTestAdsEnabled(boolean enabled) {
        testAdsEnabled = enabled;
    }
}
