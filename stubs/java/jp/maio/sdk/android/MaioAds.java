/*
 * Stand-in for the maio ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns.
 * A media id's zones are the ones that the data file lists under "maio"; an unknown media id
 * has none, and showing a zone that has no ad fails with AD_STOCK_OUT.
 */
package jp.maio.sdk.android;

import android.app.Activity;

import org.json.JSONArray;

import java.util.HashSet;
import java.util.Set;

import stubs.adnetworks.StandIns;

public final class MaioAds {

    private static final int DURATION = 30;
    private static final Set<String> ready = new HashSet<>();
    private static MaioAdsListenerInterface listener;

    private MaioAds() {
    }

    public static String getSdkVersion() {
        return "1.1.0-standin";
    }

    public static void setAdTestMode(boolean testMode) {
    }

    public static void init(Activity activity, String mediaId, MaioAdsListenerInterface listener) {
        MaioAds.listener = listener;
        JSONArray zones = StandIns.data().optJSONObject("maio").optJSONArray(mediaId);
        for (int i = 0; zones != null && i < zones.length(); i++) {
            load(zones.optString(i));
        }
    }

    private static void load(String zoneId) {
        StandIns.later(() -> {
            ready.add(zoneId);
            listener.onChangedCanShow(zoneId, true);
        });
    }

    public static boolean canShow(String zoneId) {
        return ready.contains(zoneId);
    }

    public static void show(String zoneId) {
        if (!ready.remove(zoneId)) {
            StandIns.later(() -> listener.onFailed(FailNotificationReason.AD_STOCK_OUT, zoneId));
            return;
        }
        listener.onChangedCanShow(zoneId, false);
        StandIns.later(() -> {
            listener.onOpenAd(zoneId);
            listener.onStartedAd(zoneId);
            listener.onFinishedAd(DURATION, false, DURATION, zoneId);
            listener.onClosedAd(zoneId);
            load(zoneId);
        });
    }
}
