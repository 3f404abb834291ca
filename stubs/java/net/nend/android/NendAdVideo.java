/*
 * Stand-in for the nend ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns.
 * An ad loads for a spot and api key listed as "spot.apiKey"; any other fails with 204 (no ad).
 */
package net.nend.android;

import android.app.Activity;
import android.content.Context;

import stubs.adnetworks.StandIns;

public abstract class NendAdVideo {

    private final String zone;
    NendAdVideoListener listener;
    private boolean loaded;

    NendAdVideo(Context context, int spotId, String apiKey) {
        zone = spotId + "." + apiKey;
    }

    public void loadAd() {
        StandIns.later(() -> {
            loaded = StandIns.listed("nend", zone);
            if (listener == null) {
                return;
            }
            if (loaded) {
                listener.onLoaded(this);
            } else {
                listener.onFailedToLoad(this, 204);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void showAd(Activity activity) {
        if (!loaded) {
            return;
        }
        loaded = false;
        StandIns.later(() -> {
            listener.onShown(this);
            if (listener instanceof NendAdRewardedListener) {
                ((NendAdRewardedListener) listener).onRewarded(this);
            }
            listener.onClosed(this);
        });
    }
}
