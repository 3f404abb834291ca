/* Stand-in for the Glossom ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package com.veltanex.listener;

import com.veltanex.sdk.VeltaNexAdReward;

public interface VeltaNexAdRewardListener {
    void onVeltaNexAdReward(VeltaNexAdReward reward);
}
