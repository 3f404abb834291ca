/* Stand-in for the nend ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package net.nend.android;

public interface NendAdVideoListener {
    void onLoaded(NendAdVideo ad);

    void onFailedToLoad(NendAdVideo ad, int errorCode);

    void onShown(NendAdVideo ad);

    void onClosed(NendAdVideo ad);
}
