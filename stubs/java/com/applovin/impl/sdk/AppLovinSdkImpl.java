/* Stand-in for the AppLovin ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package com.applovin.impl.sdk;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

public class AppLovinSdkImpl extends AppLovinSdk {

    private final AppLovinSdkSettings settings;

    private AppLovinSdkImpl(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public static AppLovinSdkImpl getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return new AppLovinSdkImpl(settings);
    }

    public void initializeSdk() {
    }
}
