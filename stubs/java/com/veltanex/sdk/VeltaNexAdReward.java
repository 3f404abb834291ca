/* Stand-in for the Glossom ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package com.veltanex.sdk;

public class VeltaNexAdReward {

    private final boolean success;

    VeltaNexAdReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
