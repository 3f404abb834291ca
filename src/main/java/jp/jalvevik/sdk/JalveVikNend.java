/*
 * Loads and shows nend reward and interstitial ads through NendReflector, keeping all state in
 * static fields shared by one load cycle. loadAds parses each manifest zone id into a spot id and
 * a media id. It creates one wrapper per zone, with a listener that routes SDK events to
 * onAdLoaded, onAdShown, onAdClosed and onAdFailed, and it schedules a 20-second timeout. Those
 * handlers report availability, open, close and reward to a JalveVikListener and queue play-end or
 * no-stock reports on the thread pool. isReady and showAd find wrappers by zone; releaseAll,
 * reached when the timeout finds nothing loaded, clears the ad objects and calls
 * JalveVik.loadMediaType.
 */
package jp.jalvevik.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import jp.jalvevik.sdk.net.http.Connection;
import jp.jalvevik.sdk.internal.util.ErrorLogger;
import jp.jalvevik.sdk.internal.util.ThreadPool;

class JalveVikNend {
  /**
   * Keys come from data.nendId in onAdLoaded for loads before the timeout; the map is null until
   * the first such load, and the timeout sets it back to null.
   */
  private static LinkedHashMap<String, Boolean> availableZones = null;
  /**
   * loading stays true from loadAds until the first successful load, and timedOut is set by the
   * timeout and cleared by the next loadAds; together they decide which load and failure events
   * are reported.
   */
  private static boolean loading = false;
  private static boolean timedOut = false;
  /**
   * new Handler() binds to the Looper of the thread that first initializes this class, and the
   * load timeout runs on that thread.
   */
  private static final Handler handler = new Handler();
  private static JalveVikListener videoAdsListener = null;
  private static String[] zoneIds = null;
  private static List<NendWrapperObj> wrapperObjs = new ArrayList<>();
  private static Activity activity = null;

  /**
   * A reward earned while a reward ad is open is held in rewardPending until onAdClosed sets
   * rewardClosable back to true, so it is reported after the close.
   */
  private static boolean rewardClosable = true;
  private static boolean rewardPending = false;

  /**
   * If any zone loaded, zones missing from availableZones are reported unavailable and the map is
   * dropped. If none loaded, releaseAll gives up on this network. Example: with zones A and B and
   * only A in the map, B is reported false and A's wrappers stay usable.
   */
  private static void onLoadTimeout() {
    timedOut = true;

    if (availableZones != null) {
      for (int i=0; i<zoneIds.length; i++) {
        if (availableZones.containsKey(zoneIds[i])) {
          continue;
        }

        JalveVikData adData = SdkUtils.getAdData(zoneIds[i], JalveVikDataManager.ZoneIdMethodType.NEND);
        if (adData != null && videoAdsListener != null) {
          videoAdsListener.onVideoAdsAvailabilityChange(adData.zoneId, false);
        }
      }

      availableZones.clear();
      availableZones = null;
    } else {
      releaseAll();
    }
  }

  private static void releaseAll() {
    if (activity != null) {
      // The application context is captured here because the queued tasks run after activity is
      // set to null further down.
      final Context appContext = activity.getApplicationContext();

      for (String zoneId: zoneIds) {
        final String zoneIdFinal = zoneId;

        ThreadPool.getExecutor().submit(new Runnable() {
          @Override
          public void run() {
            Connection connection = null;
            try {
              ApiRequestBuilder apiReq = ApiRequestBuilder.getInstance(appContext);
              JalveVikData data = SdkUtils.getAdData(zoneIdFinal, JalveVikDataManager.ZoneIdMethodType.NEND);
              if (data != null) {
                // Only zones whose ad data is found get a no-stock report, with the AD_STOCK_OUT
                // reason.
                apiReq.requestNoStock(JalveVikDataManager.AdNetType.NEND, JalveVikDataManager.getInstance().getVideoAdsNendId(), data.nendId, FailNotificationReason.AD_STOCK_OUT.toString());
              }
            } catch (IOException | NoSuchAlgorithmException | InvalidKeyException e) {
            } finally {
              if (connection != null) connection.close();
            }
          }
        });

      }
    }

    // Clearing activity makes showAd do nothing until the next loadAds.
    JalveVik.loadMediaType();
    activity = null;

    // Clearing each adObject also detaches wrappers that callers may still hold.
    for (int i=0; i<wrapperObjs.size(); i++) {
      NendWrapperObj wrapperObj = wrapperObjs.get(i);
      wrapperObj.adObject = null;
    }
    // findWrapper, isReady and showAd all check this null; the next loadAds makes a new list.
    wrapperObjs = null;
  }

  /**
   * Both onRewarded and onAdClosed call this; whichever comes second, with the other condition
   * met, delivers the reward once and clears the pending flag.
   */
  private static void notifyRewardIfReady() {
    if (rewardClosable && rewardPending) {
      videoAdsListener.onVideoAdsReward(true);
      rewardPending = false;
    }
  }

  /**
   * Matches by equals on the ad object; a wrapper of another ad type has no adObject and never
   * matches.
   */
  static NendWrapperObj findWrapper(Object adObject) {
    if (wrapperObjs != null){
      for (int i=0; i<wrapperObjs.size(); i++) {
        final NendWrapperObj wrapperObj = wrapperObjs.get(i);
        if (wrapperObj.adObject != null && wrapperObj.adObject.equals(adObject)) {
          return wrapperObj;
        }
      }

      return null;
    } else {
      return null;
    }
  }

  /**
   * Passed to NendReflector.createRewardAd; onClosed carries the wrapper whose adObject onAdClosed
   * reloads.
   */
  public interface NendAdsRewardListener {
    void onLoaded(JalveVikData data);
    void onShown(JalveVikData data);
    void onClosed(JalveVikData data, NendWrapperObj obj);
    void onRewarded(JalveVikData data);
    void onFailedToLoad(JalveVikData data, int errorCode);
  }

  public interface NendAdsInterstitialListener {
    void onLoaded(JalveVikData data);
    void onShown(JalveVikData data);
    void onClosed(JalveVikData data, NendWrapperObj obj);
    void onFailedToLoad(JalveVikData data, int errorCode);
  }

  static void loadAds(final Activity context, final JalveVikListener listener, String[] manifestZoneIds) {
    // Below API 16 or without nend, this does nothing except move on to the next media type.
    if (isSupported() && NendReflector.isNendAvailable()) {
      videoAdsListener = listener;
      zoneIds = manifestZoneIds;

      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          onLoadTimeout();
        }
      }, 20000);

      loading = true;
      timedOut = false;
      activity = context;
      wrapperObjs = new ArrayList<>();

      for (int i=0; i<manifestZoneIds.length; i++) {
        int spotId = 1;
        String mediaId = "undefined";
        // Format is spotId.mediaId: "12345.abc" gives spot 12345 and media "abc". Without a dot,
        // both defaults (spot 1, media "undefined") stay. With a non-numeric first part, parseInt
        // throws before mediaId is set, so both defaults also stay.
        String[] split = manifestZoneIds[i].split("\\.");

        if (split.length > 1) {

          try {
            spotId = Integer.parseInt(split[0]);
            mediaId = split[1];
          } catch (NumberFormatException e) {
          }
        }

        final NendWrapperObj wrapperObj = new NendWrapperObj();
        wrapperObj.mediaId = mediaId;
        wrapperObj.spotId = spotId;
        wrapperObj.zoneId = manifestZoneIds[i];
        // The ad data type chooses a reward or an interstitial ad; any other type leaves adObject
        // null, so findWrapper never matches that wrapper.
        wrapperObj.adFormat = SdkUtils.getAdData(wrapperObj.zoneId, JalveVikDataManager.ZoneIdMethodType.NEND).getType();

        if (wrapperObj.adFormat == JalveVikDataManager.AdType.REWARD) {
          // The listeners capture this call's activity and JalveVikListener rather than reading
          // the static fields.
          wrapperObj.adObject = NendReflector.createRewardAd(context.getApplicationContext(), spotId, mediaId, new NendAdsRewardListener() {
            @Override
            public void onLoaded(JalveVikData data) {
              JalveVikNend.onAdLoaded(data, listener);
            }

            @Override
            public void onShown(JalveVikData data) {
              JalveVikNend.onAdShown(data, listener);
            }

            @Override
            public void onClosed(JalveVikData data, NendWrapperObj wrapper) {
              JalveVikNend.onAdClosed(data, context, wrapper, listener);
            }

            @Override
            public void onRewarded(JalveVikData data) {
              // Marks the reward as owed and delivers it at once only if no reward ad is open.
              rewardPending = true;
              notifyRewardIfReady();
            }

            @Override
            public void onFailedToLoad(JalveVikData data, int errorCode) {
              JalveVikNend.onAdFailed(data, listener, errorCode, context);
            }
          });
        }else if(wrapperObj.adFormat == JalveVikDataManager.AdType.INTERSTITIAL) {
          wrapperObj.adObject = NendReflector.createInterstitialAd(context.getApplicationContext(), spotId, mediaId, new NendAdsInterstitialListener() {
            @Override
            public void onLoaded(JalveVikData data) {
              JalveVikNend.onAdLoaded(data, listener);
            }

            @Override
            public void onShown(JalveVikData data) {
              JalveVikNend.onAdShown(data, listener);
            }

            @Override
            public void onClosed(JalveVikData data, NendWrapperObj wrapper) {
              JalveVikNend.onAdClosed(data, context, wrapper, listener);
            }

            @Override
            public void onFailedToLoad(JalveVikData data, int errorCode) {
              JalveVikNend.onAdFailed(data, listener, errorCode, context);
            }
          });
        }

        wrapperObjs.add(wrapperObj);
      }
    } else {
      JalveVik.loadMediaType();
    }
  }

  private static void onAdLoaded(JalveVikData data, JalveVikListener listener) {
    // The event is dropped only when the timeout fired before any ad loaded. Before the timeout,
    // the zone is recorded; a later load, such as the reload after a close, is reported available
    // without being recorded.
    if (!loading || !timedOut) {
      if (data != null && !timedOut) {
        if (availableZones == null) {
          availableZones = new LinkedHashMap<>();
        }
        availableZones.put(data.nendId, true);
      }

      if (data != null) {
        loading = false;
        listener.onVideoAdsAvailabilityChange(data.zoneId, true);
      }
    }
  }

  private static void onAdShown(JalveVikData data, JalveVikListener listener) {
    if (data != null) {
      listener.onVideoAdsOpen(data.zoneId);

      // Opening a reward ad holds back any reward until that ad closes.
      if (data.getType() == JalveVikDataManager.AdType.REWARD) {
        rewardClosable = false;
      }
    }
  }

  private static void onAdClosed(final JalveVikData data, final Activity activity, NendWrapperObj obj, JalveVikListener listener) {
    if (data != null) {
      // Order: the close is reported first, then any pending reward, then unavailability, and the
      // same ad object is then asked to load again.
      listener.onVideoAdsClose(data.zoneId);

      ThreadPool.getExecutor().submit(new Runnable() {
        @Override
        public void run() {
          Connection connection = null;

          try {
            // This activity parameter shadows the static field, so the report still runs after
            // releaseAll has cleared it.
            ApiRequestBuilder apiReq = ApiRequestBuilder.getInstance(activity.getApplicationContext());
            apiReq.requestPlayEnd(JalveVikDataManager.AdNetType.NEND, JalveVikDataManager.getInstance().getVideoAdsNendId(), data.nendId);
          } catch (IOException | NoSuchAlgorithmException | InvalidKeyException e) {
          } finally {
            if (connection != null) connection.close();
          }
        }
      });

      if (data.getType() == JalveVikDataManager.AdType.REWARD) {
        rewardClosable = true;
        notifyRewardIfReady();
      }

      listener.onVideoAdsAvailabilityChange(data.zoneId, false);

      NendReflector.loadAd(obj.adObject);
    }
  }

  private static void onAdFailed(final JalveVikData data, JalveVikListener listener, final int errorCode, final Activity activity) {
    // Code 204 skips the report; any other code is sent as the reason string, so 500 becomes
    // "500".
    if (errorCode != 204) {
      ThreadPool.getExecutor().submit(new Runnable() {
        @Override
        public void run() {
          Connection connection = null;
          try {
            ApiRequestBuilder apiReq = ApiRequestBuilder.getInstance(activity.getApplicationContext());
            apiReq.requestNoStock(JalveVikDataManager.AdNetType.NEND, JalveVikDataManager.getInstance().getVideoAdsNendId(), data.nendId, String.valueOf(errorCode));
          } catch (IOException | NoSuchAlgorithmException | InvalidKeyException e) {
          } finally {
            if (connection != null) connection.close();
          }
        }
      });
    }

    // During the initial load and before the timeout, failures are not reported, because
    // onLoadTimeout reports the zones that never loaded.
    if (!loading || timedOut) {
      if (data != null) {
        listener.onVideoAdsAvailabilityChange(data.zoneId, false);
      }
    }
  }

  static boolean isReady(String manifestZoneId) {
    if (isSupported()) {
      if (wrapperObjs != null) {
        // Maps the public zone id to a nend id and compares it with each wrapper's manifest zone
        // id; an unknown zone gives null, which matches nothing, and only the first match counts.
        JalveVikData adData = SdkUtils.getAdData(manifestZoneId, JalveVikDataManager.ZoneIdMethodType.JALVEVIK);
        String nendZoneId = adData == null ? null : adData.nendId;

        for (int i=0; i<wrapperObjs.size(); i++) {
          NendWrapperObj obj = wrapperObjs.get(i);
          if (obj.zoneId.equals(nendZoneId)) {
            return obj.adObject != null && NendReflector.isLoaded(obj.adObject);
          }
        }

        return false;

      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  static void showAd(String manifestZoneId) {
    if (isSupported()) {
      // It also needs a live activity, so it does nothing after releaseAll; only the first
      // matching wrapper is shown.
      if (wrapperObjs != null && activity != null) {
        String nendZoneId = SdkUtils.getAdData(manifestZoneId, JalveVikDataManager.ZoneIdMethodType.JALVEVIK).nendId;

        for (int i=0; i<wrapperObjs.size(); i++) {
          NendWrapperObj obj = wrapperObjs.get(i);
          if (obj.zoneId.equals(nendZoneId)) {
            NendReflector.showAd(activity, obj.adObject);
            break;
          }
        }
      }
    }
  }

  private static boolean isSupported() {
    // Logs at info level each time it is called on an older OS, and isReady and showAd call it on
    // every use.
    boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    if (!supported) {
      ErrorLogger.info("Video ads is not supported before API Level 16.");
    }

    return supported;
  }

  public static String getSdkVersion() {
    // Returns an empty string, never null, when nend is absent or reports no version.
    if (!NendReflector.isNendAvailable()) {
      return "";
    }

    String sdkVersion = NendReflector.getVersionName();
    if (sdkVersion == null) {
      return "";
    } else {
      return sdkVersion;
    }
  }
}
