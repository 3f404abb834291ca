/* Stand-in for the AdColony ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. It gives the id that jp.jalvevik.sdk.AdColonyReflector reads by these names. */
package com.adcolony.sdk;

class n {

    String C() {
        return "adcolony-standin-4.0";
    }
}
