/* Stand-in for the nend ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package net.nend.android;

import android.content.Context;

public class NendAdRewardedVideo extends NendAdVideo {

    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
        super(context, spotId, apiKey);
    }

    public void setAdListener(NendAdRewardedListener listener) {
        this.listener = listener;
    }
}
