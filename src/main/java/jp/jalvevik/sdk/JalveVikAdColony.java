/*
 * Drives one ad network through a reflection wrapper. initialize configures the network, requests
 * an interstitial for each network zone id and starts a timer. Listener callbacks then keep a map
 * from network zone id to the latest ad object. Availability, open, close and reward events go to
 * the shared listener under the app's zone id found through SdkUtils, and stock-out and play-end
 * reports go to the server on the thread pool. All state is static. Fill results received before
 * the timer fires decide what onTimeout reports. If no fill has arrived, onTimeout reports every
 * zone as out of stock and asks JalveVik to pick a network again.
 */
package jp.jalvevik.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;

import jp.jalvevik.sdk.internal.util.ErrorLogger;
import jp.jalvevik.sdk.internal.util.ThreadPool;

class JalveVikAdColony {

    /**
     * Created on the first fill that arrives before the timeout. A null value tells onTimeout that
     * no fill came; it is set back to null after the timeout.
     */
    private static LinkedHashMap<String, Boolean> filledZones = null;

    /**
     * Created in initialize and filled by not-filled callbacks once waitingForFill is false.
     * Dropped at timeout; later not-filled callbacks skip recording while it is null.
     */
    private static LinkedHashMap<String, Boolean> notFilledZones = null;

    /**
     * Keyed by network zone id. The entry is replaced by the newest ad object on fill, open, close
     * and expiry; findAdForZone reads it.
     */
    private static LinkedHashMap<String, Object> adsByZone;

    /**
     * True from initialize until the first fill for a known zone. While it is true, not-filled and
     * expiry callbacks are ignored, and fills after the timeout are dropped.
     */
    private static boolean waitingForFill = false;

    private static JalveVikListener listener = null;

    /**
     * Set by onTimeout and reset by initialize; once it is set, fills are no longer recorded as
     * filled.
     */
    private static boolean timedOut = false;

    /**
     * Network zone ids passed to initialize; onTimeout and requestAllZones loop over them.
     */
    private static String[] zoneIds = null;

    /**
     * Cleared at the end of onTimeout. Background tasks read this field when they run, not when
     * they are submitted.
     */
    private static Context appContext = null;

    /**
     * Used only to post the delayed timeout.
     */
    private static final Handler handler = new Handler();

    /**
     * If any fill arrived, each zone that was neither filled nor reported not-filled gets an
     * unavailable notice. Example: for zones A, B and C, with A filled and B not filled, only C is
     * reported. With no fill, requestAllZones runs instead. Both maps are then released.
     */
    private static void onTimeout() {
        timedOut = true;

        // Filled 以外は VideoAvailableChange()を呼び出す
        if (filledZones != null) {
            for (int i=0; i<zoneIds.length; i++) {
                if (!filledZones.containsKey(zoneIds[i])
                        && !notFilledZones.containsKey(zoneIds[i])) {
                    JalveVikData data = SdkUtils.getAdData(zoneIds[i], JalveVikDataManager.ZoneIdMethodType.ADCOLONY);
                    if (data != null && listener != null) {
                        listener.onVideoAdsAvailabilityChange(data.zoneId, false);
                    }
                }
            }
            filledZones.clear();
            filledZones = null;
        } else {    // AdColony SDK からの onRequestFilled が未発動
            requestAllZones();
        }

        notFilledZones.clear();
        notFilledZones = null;

        appContext = null;
    }

    /**
     * Submits one background task per zone to report a stock-out, then calls
     * JalveVik.loadMediaType on the current thread at once, without waiting for the tasks. A task
     * skips zones with no data and ends quietly on I/O or key errors.
     */
    private static void requestAllZones() {
        for (int i=0; i<zoneIds.length; i++) {
            final String zoneId = zoneIds[i];
            ThreadPool.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        ApiRequestBuilder requestBuilder = ApiRequestBuilder.getInstance(appContext);
                        // Looks up by network zone id (ADCOLONY method type); the report sends
                        // data.adColonyId.
                        JalveVikData data = SdkUtils.getAdData(zoneId,JalveVikDataManager.ZoneIdMethodType.ADCOLONY);
                        if(data != null){
                            requestBuilder.requestNoStock(JalveVikDataManager.AdNetType.ADCOLONY, JalveVikDataManager.getInstance().getVideoAdsAdColonyId(), data.adColonyId, FailNotificationReason.AD_STOCK_OUT.toString());
                        }
                    } catch (IOException
                            | NoSuchAlgorithmException
                            | InvalidKeyException e) {
                        return;
                    }
                }
            });
        }

        JalveVik.loadMediaType();
    }

    /**
     * @param adColonyAppId AdColonyのAppId
     * @param adColonyZoneIds AdColonyのアドID郡（複数設定可）
     */
    public static void initialize(final Activity activity,
                                  String adColonyAppId, String[] adColonyZoneIds,
                                  JalveVikListener listener, int zoneCount) {
        // 初期化中の onVideoAdsAvailabilityChange() は通知しない
        JalveVikAdColony.listener = listener;
        // Flags and maps are reset before the timer is posted and before any request, so the
        // timeout runs even if no callback ever arrives.
        waitingForFill = true;
        timedOut = false;

        notFilledZones = new LinkedHashMap<>();
        appContext = activity.getApplicationContext();

        zoneIds = adColonyZoneIds;

        // 20秒後にタイムアウト処理を行う
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        }, 1000 * 20);

        // Recreated on each initialize, which drops the ad objects from any earlier run.
        adsByZone = new LinkedHashMap<String, Object>();

        AdColonyReflector.configure(activity, adColonyAppId, adColonyZoneIds);

        // The callback only records the result. notifyReward passes it on only while rewardable is
        // true, and that flag is false while a reward ad is open.
        setRewardListener(new RewardListener() {
            @Override
            public void onReward(NoahAdColonyReward reward) {
                rewardPending = true;
                rewardSuccess = reward.success();
                notifyReward();
            }
        });

        // Each zone gets its own listener instance, and later re-requests for that zone reuse it.
        for (String zoneId : zoneIds) {
            AdColonyReflector.requestInterstitial(zoneId, createInterstitialListener());
        }
    }

    /**
     * This method is only for development.
     */
    public static boolean setTestMode(boolean enabled) {
        return AdColonyReflector.setTestMode(enabled);
    }

    /**
     * Maps the app zone id to the network id through the data, then reports ready only when an ad
     * is stored and not expired.
     */
    public static boolean isReady(String zoneId) {
        Object ad = findAdForZone(zoneId);
        return ad != null && !AdColonyReflector.isExpired(ad);
    }

    public static void showReward(String zoneId) {
        showZone(zoneId);
    }

    public static void showInterstitial(String zoneId) {
        showZone(zoneId);
    }

    /**
     * Both show methods share this path; JalveVik has already checked the zone type. Below API 16
     * it only logs a warning, and a zone with no stored ad shows nothing.
     */
    private static void showZone(String zoneId) {
        if (isApiSupported()) {
            Object ad = findAdForZone(zoneId);
            if (ad != null) {
                AdColonyReflector.showInterstitial(ad);
            }
        }
    }

    /**
     * rewardable is false while a reward ad is open, rewardPending is true between the reward
     * callback and delivery, and rewardSuccess holds the last result.
     */
    private static boolean rewardable = true;
    private static boolean rewardPending = false;
    private static boolean rewardSuccess = false;

    /**
     * Clearing the pending flag after the call delivers each recorded reward once.
     */
    private static void notifyReward() {
        if (rewardable && rewardPending) {
            listener.onVideoAdsReward(rewardSuccess);
            rewardPending = false;
        }
    }

    /**
     * Looks up by the app's zone id (JALVEVIK method type), while the callbacks look up by network
     * zone id.
     */
    private static Object findAdForZone(String zoneId) {
        Object ad = null;
        JalveVikData data = SdkUtils.getAdData(zoneId,JalveVikDataManager.ZoneIdMethodType.JALVEVIK);
        if (data != null && adsByZone.containsKey(data.adColonyId)) {
            ad = adsByZone.get(data.adColonyId);
        }
        return ad;
    }

    /**
     * Returns an empty string when the library is not found or the id is null, so the result is
     * never null.
     */
    public static String getSdkVersion() {
        String info = "";
        if (AdColonyReflector.isAdColonyAvailable()) {
            info = AdColonyReflector.getAdColonyInternalId();
            if (info == null) {
                info = "";
            }
        }
        return info;
    }

    private static void setRewardListener(RewardListener listener) {
        if (isApiSupported()) {
            AdColonyReflector.setRewardListener(listener);
        }
    }

    private static boolean isApiSupported() {
        // JELLY_BEAN is API level 16; the reward listener is registered only under this same
        // check.
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
        if (! supported)
            ErrorLogger.warn("Video ads is not supported before API Level 16.");
        return supported;
    }

    private static InterstitialListener createInterstitialListener() {
        return new InterstitialListener() {
            @Override
            public void onRequestFilled(Object filledAd) {
                String zoneId = AdColonyReflector.getInterstitialZoneId(filledAd);

                // If the timer fired while still waiting for a first fill, a late fill is dropped
                // entirely.
                if (waitingForFill && timedOut)
                    return;

                // A fill counts as filled only before the timeout and only if the ad is not
                // expired. A fill after the timeout, once waiting is over, still updates the map
                // and the listener.
                if (!timedOut && !AdColonyReflector.isExpired(filledAd)) {
                    if (filledZones == null)
                        filledZones = new LinkedHashMap<String, Boolean>();
                    filledZones.put(zoneId, true);
                }

                JalveVikData data = SdkUtils.getAdData(zoneId,JalveVikDataManager.ZoneIdMethodType.ADCOLONY);
                if (data != null) {
                    // The first fill for a known zone ends the waiting period for all zones.
                    waitingForFill = false;
                    adsByZone.put(zoneId, filledAd);
                    listener.onVideoAdsAvailabilityChange(data.zoneId, !AdColonyReflector.isExpired(filledAd));
                }   // end if

            }

            @Override
            public void onRequestNotFilled(Object zone) {
                // Not-filled results are ignored until the first successful fill has cleared
                // waitingForFill.
                if (waitingForFill)
                    return;

                String zoneId = AdColonyReflector.getZoneId(zone);

                JalveVikData data = SdkUtils.getAdData(zoneId,JalveVikDataManager.ZoneIdMethodType.ADCOLONY);
                if (data != null) {
                    // This map is null after the timeout, so only earlier results affect what
                    // onTimeout reports.
                    if (notFilledZones != null) {
                        notFilledZones.put(zoneId, true);
                    }

                    listener.onVideoAdsAvailabilityChange(data.zoneId, false);
                    // FAIL通知
                    ThreadPool.getExecutor().submit(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                ApiRequestBuilder requestBuilder = ApiRequestBuilder.getInstance(appContext);
                                // The id sent here is the zone id from the callback.
                                requestBuilder.requestNoStock(JalveVikDataManager.AdNetType.ADCOLONY, JalveVikDataManager.getInstance().getVideoAdsAdColonyId(), zoneId,
                                        "the request failed to fill.");
                            } catch (IOException
                                    | NoSuchAlgorithmException
                                    | InvalidKeyException e) {
                                return;
                            }
                        }
                    });
                }

            }

            @Override
            public void onOpened(Object ad) {
                String zoneId = AdColonyReflector.getInterstitialZoneId(ad);

                JalveVikData data = SdkUtils.getAdData(zoneId,JalveVikDataManager.ZoneIdMethodType.ADCOLONY);
                if (data != null) {
                    // Storing the opened object means isReady and showZone then see this ad.
                    adsByZone.put(zoneId, ad);
                    // Opening a reward ad holds back reward delivery until it closes.
                    if (data.getType() == JalveVikDataManager.AdType.REWARD)
                        rewardable = false;
                    listener.onVideoAdsOpen(data.zoneId);
                }
            }

            @Override
            public void onClosed(Object ad) {
                final String zoneId = AdColonyReflector.getInterstitialZoneId(ad);

                final JalveVikData data = SdkUtils.getAdData(zoneId,JalveVikDataManager.ZoneIdMethodType.ADCOLONY);
                if (data != null) {
                    // On close, the listener hears close and then unavailable. The reward is
                    // released, a new ad is requested with this same listener, and play end is
                    // reported in the background.
                    adsByZone.put(zoneId, ad);
                    listener.onVideoAdsClose(data.zoneId);
                    listener.onVideoAdsAvailabilityChange(data.zoneId, false);
                    if (data.getType() == JalveVikDataManager.AdType.REWARD) {
                        // rewardable is restored before notifyReward, so a reward received while
                        // the ad was open is delivered now, after onVideoAdsClose.
                        rewardable = true;
                        notifyReward();
                    }

                    // Prepare next ad. 同じリスナを再利用している。
                    AdColonyReflector.requestInterstitial(zoneId, this);

                    // 再生終了通知
                    ThreadPool.getExecutor().submit(new Runnable() {
                        @Override
                        public void run() {
                            ApiRequestBuilder requestBuilder;
                            try {
                                requestBuilder = ApiRequestBuilder.getInstance(appContext);
                                requestBuilder.requestPlayEnd(JalveVikDataManager.AdNetType.ADCOLONY, JalveVikDataManager.getInstance().getVideoAdsAdColonyId(), zoneId);
                            } catch (IOException
                                    | NoSuchAlgorithmException
                                    | InvalidKeyException e) {
                                return;
                            }
                        }
                    });
                }
            }

            @Override
            public void onExpiring(Object ad) {
                // Expiry during the first wait is ignored; otherwise the zone is marked
                // unavailable and a new ad is requested.
                if (waitingForFill)
                    return;

                String zoneId = AdColonyReflector.getInterstitialZoneId(ad);
                JalveVikData data = SdkUtils.getAdData(zoneId,JalveVikDataManager.ZoneIdMethodType.ADCOLONY);
                if (data != null) {
                    adsByZone.put(zoneId, ad);
                    listener.onVideoAdsAvailabilityChange(data.zoneId, false);
                    // Prepare next ad. 同じリスナを再利用している。
                    AdColonyReflector.requestInterstitial(zoneId, this);
                }
            }
        };
    }

    /**
     * Carries whether a reward succeeded. The package constructor sets it, and the private
     * no-argument one leaves it false.
     */
    public static class NoahAdColonyReward {
        private boolean success;

        @SuppressWarnings("unused")
        private NoahAdColonyReward() {
        }

        NoahAdColonyReward(boolean success) {
            this.success = success;
        }

        public boolean success() {
            return success;
        }
    }

    /**
     * Ads and zones arrive as plain Objects and are read back through AdColonyReflector.
     */
    public interface InterstitialListener {
        public void onRequestFilled(Object ad);
        public void onRequestNotFilled(Object zone);
        public void onOpened(Object ad);
        public void onClosed(Object ad);
        public void onExpiring(Object ad);
    }

    public interface RewardListener {
        public void onReward(NoahAdColonyReward reward);
    }
}
