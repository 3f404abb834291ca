/* Stand-in for the nend ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package net.nend.android;

import android.content.Context;

public class NendAdInterstitialVideo extends NendAdVideo {

    public NendAdInterstitialVideo(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public void setAdListener(NendAdVideoListener listener) {
        this.listener = listener;
    }
}
