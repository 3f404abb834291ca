/* Stand-in for the nend ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package net.nend.android;

public interface NendAdRewardedListener extends NendAdVideoListener {
    void onRewarded(NendAdVideo ad);
}
