/*
 * Drives AppLovin video ads through AppLovinBridge, with all state held in static fields. start
 * loads one ad per zone and arms a 20-second timeout on the main handler. If no ad has arrived by
 * then, every zone is reported out of stock and the state is released; otherwise only the zones
 * still missing an ad are reported unavailable. Load, display and reward callbacks keep
 * wrapperObjects and the listener in step, and each hidden ad triggers a reload and a play-end
 * report. AppLovin zone ids key wrapperObjects and zoneLoadStatus, while the public methods take
 * JalveVik zone ids and translate them through SdkUtils.getAdData.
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

import jp.jalvevik.sdk.net.http.Connection;
import jp.jalvevik.sdk.internal.util.ErrorLogger;
import jp.jalvevik.sdk.internal.util.ThreadPool;

/**
 * AppLovin との連携を司るクラス
 * 
 */
class JalveVikAppLovin {
	/**
	 * AppLovin zone ids that received an ad during the startup window; onTimeout reads it once and
	 * then sets it to null, so later loads are not recorded.
	 */
	private static LinkedHashMap<String, Boolean> zoneLoadStatus = null;
	/**
	 * True from start until the first adReceived; while it is true, failedToReceiveAd stays silent
	 * and a timeout releases everything.
	 */
	private static boolean waitingForAd = false;

	private static JalveVikListener listener = null;
	/**
	 * Set by onTimeout; together with waitingForAd it makes adReceived ignore ads that arrive
	 * after a timeout with no earlier ad.
	 */
	private static boolean timedOut = false;
	private static String[] zoneIds = null;
	private static Context appContext = null;
	/**
	 * Created when the class is initialised, so it binds to that thread's Looper; start posts the
	 * timeout through it.
	 */
	private static final Handler mainHandler = new Handler();
	private static Object appLovinSdk = null;

	/**
	 * Keyed by AppLovin zone id; holds the ad object created in loadAd and, once one arrives, the
	 * received ad.
	 */
	private static LinkedHashMap<String, AppLovinWrapperObj> wrapperObjects = new LinkedHashMap<String, AppLovinWrapperObj>();

	/**
	 * A reward outcome and the ad close can arrive in either order; these three flags let
	 * notifyReward fire once both have happened, and only showAd sets rewardClosed to false.
	 */
	private static boolean rewardClosed = true;
	private static boolean rewardPending = false;
	private static boolean rewardGranted = false;

	/**
	 * Example with zones A and B where only A received an ad: the map holds A, so only B is
	 * reported unavailable and the map is dropped. With no ad received and waitingForAd still
	 * true, the map is empty and the else branch releases everything.
	 */
	private static void onTimeout() {
		timedOut = true;
		if (zoneLoadStatus != null && zoneLoadStatus.size() > 0) {
			for (int i = 0; i < zoneIds.length; i++) {
				if (!zoneLoadStatus.containsKey(zoneIds[i])) {
					JalveVikData videoAdsData = SdkUtils.getAdData(
							zoneIds[i],
							JalveVikDataManager.ZoneIdMethodType.APPLOVIN);
					if (videoAdsData != null && listener != null) {
						listener.onVideoAdsAvailabilityChange(
								videoAdsData.zoneId, false);
					}
				}
			}
			zoneLoadStatus.clear();
			zoneLoadStatus = null;
		} else if (waitingForAd) {
			releaseAndReportStockOut();
		}
	}

	/**
	 * Posts one no-stock report per zone to the thread pool, then hands control back to
	 * JalveVik.loadMediaType and clears the static state; zoneId is copied into a final local
	 * because the tasks may run after zoneIds is set to null.
	 */
	private static void releaseAndReportStockOut() {
		for (int i = 0; i < zoneIds.length; i++) {
			final String zoneId = zoneIds[i];
			ThreadPool.getExecutor().submit(new Runnable() {
				@Override
				public void run() {
					Connection connection = null;
					try {
						ApiRequestBuilder apiBuilder = ApiRequestBuilder
								.getInstance(appContext);
						JalveVikData videoAdsData = SdkUtils
								.getAdData(
										zoneId,
										JalveVikDataManager.ZoneIdMethodType.APPLOVIN);
						// Zones without ad data are skipped, and network or signing errors end the
						// task without a report.
						if (videoAdsData != null) {
							apiBuilder.requestNoStock(
									JalveVikDataManager.AdNetType.APPLOVIN,
									JalveVikDataManager.getInstance()
											.getVideoAdsAppLovinId(),
									videoAdsData.appLovinId,
									FailNotificationReason.AD_STOCK_OUT
											.toString());
						}
					} catch (IOException ioe) {
						return;
					} catch (NoSuchAlgorithmException nsae) {
						return;
					} catch (InvalidKeyException ike) {
						return;
					} finally {
						if (connection != null)
							connection.close();
					}
				}
			});
		}
		JalveVik.loadMediaType();
		wrapperObjects.clear();
		wrapperObjects = null;
		zoneIds = null;
		listener = null;
		appLovinSdk = null;
		appContext = null;
	}

	/**
	 * Order matters: the timeout, listener, zone ids and both maps are set up before any loadAd
	 * call, because the load callbacks read them. Below API 16, or without the AppLovin SDK,
	 * nothing is loaded and JalveVik.loadMediaType is called at once.
	 */
	public static void start(Activity activity, String videoAdsAppLovinId,
			String[] videoAdsZoneIds, JalveVikListener aListener,
			int zoneCount, boolean isTestMode) {
		if (isSupported() && AppLovinBridge.isSdkAvailable()) {
			JalveVikAppLovin.listener = aListener;
			waitingForAd = true;
			timedOut = false;
			// Fires onTimeout 20000 ms later whether or not ads have loaded; nothing in this class
			// cancels it.
			mainHandler
					.postDelayed(new Runnable() {
						@Override
						public void run() {
							onTimeout();
						}
					},
							20000);
			appContext = activity.getApplicationContext();
			zoneIds = videoAdsZoneIds;
			zoneLoadStatus = new LinkedHashMap<String, Boolean>();
			wrapperObjects = new LinkedHashMap<String, AppLovinWrapperObj>();
			appLovinSdk = AppLovinBridge.createAndInitSdk(activity,
					videoAdsAppLovinId, isTestMode);

			for (int i = 0; i < videoAdsZoneIds.length; i++) {
				loadAd(videoAdsZoneIds[i]);
			}
		} else {
			JalveVik.loadMediaType();
		}
	}

	/**
	 * Reward ads preload on their own object. Interstitials load through the SDK for the zone, and
	 * adReceived stores the loaded ad in loadedAd. Any other ad type creates nothing.
	 */
	private static void loadAd(final String zoneId) {
		JalveVikData videoAdsData = SdkUtils.getAdData(zoneId,
				JalveVikDataManager.ZoneIdMethodType.APPLOVIN);
		// The result of getAdData is used without a null check, so each zone id passed here must
		// have AppLovin ad data.
		if (videoAdsData.getType() == JalveVikDataManager.AdType.REWARD) {
			AppLovinWrapperObj wrapperObj = new AppLovinWrapperObj();
			wrapperObj.adObject = AppLovinBridge.createIncentivizedAd(
					zoneId, appLovinSdk);
			AppLovinBridge.preloadAd(wrapperObj.adObject,
					createAdLoadListener(videoAdsData.appLovinId));
			wrapperObjects.put(zoneId, wrapperObj);
		} else if (videoAdsData.getType() == JalveVikDataManager.AdType.INTERSTITIAL) {
			AppLovinWrapperObj wrapperObj = new AppLovinWrapperObj();
			wrapperObj.adObject = AppLovinBridge.createInterstitialAd(
					appContext,
					appLovinSdk);
			// Interstitials get their display listener at load time, whereas reward ads receive
			// one in showAd.
			AppLovinBridge.setAdDisplayListener(wrapperObj.adObject,
					createDisplayListener());
			AppLovinBridge.loadNextAdForZone(appLovinSdk, zoneId,
					createAdLoadListener(videoAdsData.appLovinId));
			wrapperObjects.put(zoneId, wrapperObj);
		}
	}

	/**
	 * Example: userRewardVerified arrives while the ad is still open, so rewardPending is true but
	 * rewardClosed is false and nothing fires; adHidden then sets rewardClosed, the listener gets
	 * true once, and rewardPending is cleared.
	 */
	private static void notifyReward() {
		if (rewardClosed && rewardPending) {
			listener.onVideoAdsReward(rewardGranted);
			rewardPending = false;
		}
	}

	private static boolean isSupported() {
		boolean hasSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
		if (!hasSupported) {
			ErrorLogger
					.info("Video ads is not supported before API Level 16.");
		}
		return hasSupported;
	}

	/**
	 * The zone id here is looked up as a JalveVik zone. An interstitial counts as ready once a
	 * received ad is stored; a reward ad asks the bridge.
	 */
	public static boolean isAdReady(String zoneId) {
		// Stays false for an unknown zone, a missing wrapper or any other ad type.
		boolean result = false;
		AppLovinWrapperObj obj = getWrapperObj(zoneId);
		JalveVikData adData = SdkUtils.getAdData(zoneId,
				JalveVikDataManager.ZoneIdMethodType.JALVEVIK);
		if (adData != null) {
			if (adData.getType() == JalveVikDataManager.AdType.INTERSTITIAL) {
				if (obj != null && obj.loadedAd != null) {
					result = true;
				}
			} else if (adData.getType() == JalveVikDataManager.AdType.REWARD) {
				if (obj != null
						&& AppLovinBridge.isAdReady(obj.adObject)) {
					result = true;
				}
			}
		}
		return result;
	}

	public static void showAd(String zoneId) {
		if (!isSupported())
			return;
		AppLovinWrapperObj obj = getWrapperObj(zoneId);
		if (obj != null) {
			// Cleared before showing, so a reward outcome reported while the ad is on screen waits
			// in notifyReward until adHidden.
			rewardClosed = false;
			AppLovinBridge.showRewardedAd(appContext, obj.adObject,
					createRewardListener(),
					createDisplayListener());
		}
	}

	public static void showInterstitial(String zoneId) {
		if (!isSupported())
			return;
		AppLovinWrapperObj obj = getWrapperObj(zoneId);
		if (obj != null) {
			// Renders the ad stored by adReceived; loadedAd is null if none has arrived or
			// adHidden has already cleared it.
			AppLovinBridge.showAndRenderAd(obj.adObject, obj.loadedAd);
		}
	}

	public static String getSdkVersion() {
		String sdkVersion;
		// Returns an empty string, never null, when the SDK is absent or reports no version.
		if(!AppLovinBridge.isSdkAvailable()) {
			sdkVersion = "";
		} else {
			sdkVersion = AppLovinBridge.getSdkVersion();
			if(sdkVersion == null) {
				sdkVersion = "";
			}
		}
		return sdkVersion;
	}

	/**
	 * Translates a JalveVik zone id into its appLovinId, which is the key used in
	 * wrapperObjects.
	 */
	private static AppLovinWrapperObj getWrapperObj(String zoneId) {
		AppLovinWrapperObj wrapperObj = null;
		JalveVikData videoAdsData = SdkUtils.getAdData(zoneId,
				JalveVikDataManager.ZoneIdMethodType.JALVEVIK);
		// A zone with no data, or an id missing from wrapperObjects, yields null.
		if (videoAdsData != null && wrapperObjects.containsKey(videoAdsData.appLovinId)) {
			wrapperObj = wrapperObjects.get(videoAdsData.appLovinId);
		}
		return wrapperObj;
	}

	/**
	 * appLovinId is captured so that a failure can be reported for this zone, since
	 * failedToReceiveAd receives only an error code.
	 */
	private static AppLovinAdLoadListener createAdLoadListener(final String appLovinId) {
		return new AppLovinAdLoadListener() {
			@Override
			public void adReceived(Object appLovinAd) {
				// Skipped only when the startup wait has timed out with no ad received; otherwise
				// the first received ad ends the wait.
				if(!waitingForAd || !timedOut) {
					waitingForAd = false;
					// The ad's own zone id is an AppLovin id; it is translated to the JalveVik id
					// for the listener and getWrapperObj, then used again as the wrapperObjects
					// key.
					String zoneId = AppLovinBridge.getZoneId(appLovinAd);
					ErrorLogger
							.info(" adReceived = " + zoneId);
					JalveVikData videoAdsData = SdkUtils.getAdData(zoneId,
							JalveVikDataManager.ZoneIdMethodType.APPLOVIN);
					listener.onVideoAdsAvailabilityChange(videoAdsData.zoneId,
							true);
					AppLovinWrapperObj obj = getWrapperObj(videoAdsData.zoneId);
					obj.loadedAd = appLovinAd;
					wrapperObjects.put(zoneId, obj);
					// zoneLoadStatus is null before start and after the timeout, so only loads
					// inside the 20-second window are recorded.
					if(zoneLoadStatus != null) {
						zoneLoadStatus.put(zoneId, true);
					}
				}
			}

			@Override
			public void failedToReceiveAd(final int errorCode) {
				// Failures during the initial wait are not reported one by one, because the
				// timeout reports every zone as out of stock instead; after the first ad, each
				// failure sends a no-stock report carrying the error code.
				if (!waitingForAd) {
					ErrorLogger
							.info(" failedToReceiveAd = " + errorCode);

					ThreadPool.getExecutor().submit(new Runnable() {
						@Override
						public void run() {
							Connection connection = null;
							try {
								ApiRequestBuilder apiBuilder = ApiRequestBuilder
										.getInstance(appContext);
								apiBuilder
										.requestNoStock(
												JalveVikDataManager.AdNetType.APPLOVIN,
												JalveVikDataManager
														.getInstance()
														.getVideoAdsAppLovinId(),
												appLovinId,
												"failedToReceiveAd code "
														+ errorCode);
							} catch (IOException ioe) {
								return;
							} catch (NoSuchAlgorithmException nsae) {
								return;
							} catch (InvalidKeyException ike) {
								return;
							} finally {
								if (connection != null)
									connection.close();
							}
						}
					});
				}
			}
		};
	}

	private static AppLovinSetAdDisplayListener createDisplayListener() {
		return new AppLovinSetAdDisplayListener() {
			@Override
			public void adDisplayed(Object appLovinAd) {
				// Maps the AppLovin zone of the displayed ad to its JalveVik zone for
				// onVideoAdsOpen.
				JalveVikData videoAdsData = SdkUtils.getAdData(
						AppLovinBridge.getZoneId(appLovinAd),
						JalveVikDataManager.ZoneIdMethodType.APPLOVIN);
				listener.onVideoAdsOpen(videoAdsData.zoneId);
			}

			@Override
			public void adHidden(Object appLovinAd) {
				// Sequence: report the close, settle any pending reward, clear the received ad and
				// report the zone unavailable, start loading the next ad, then send a play-end
				// report in the background with the AppLovin zone id.
				final String zoneId = AppLovinBridge.getZoneId(appLovinAd);
				JalveVikData videoAdsData = SdkUtils.getAdData(zoneId,
						JalveVikDataManager.ZoneIdMethodType.APPLOVIN);
				listener.onVideoAdsClose(videoAdsData.zoneId);
				// Only reward ads take part in the close-and-reward handshake with notifyReward.
				if(videoAdsData.getType() == JalveVikDataManager.AdType.REWARD) {
					rewardClosed = true;
					notifyReward();
				}
				
				AppLovinWrapperObj obj = getWrapperObj(videoAdsData.zoneId);
				obj.loadedAd = null;
				wrapperObjects.put(zoneId, obj);
				listener.onVideoAdsAvailabilityChange(videoAdsData.zoneId,
						false);
				loadAd(zoneId);
				ThreadPool.getExecutor().submit(new Runnable() {
					@Override
					public void run() {
						Connection connection = null;
						try {
							ApiRequestBuilder apiBuilder = ApiRequestBuilder
									.getInstance(appContext);
							apiBuilder
									.requestPlayEnd(
											JalveVikDataManager.AdNetType.APPLOVIN,
											JalveVikDataManager
													.getInstance()
													.getVideoAdsAppLovinId(),
											zoneId);
						} catch (IOException ioe) {
							return;
						} catch (NoSuchAlgorithmException nsae) {
							return;
						} catch (InvalidKeyException ike) {
							return;
						} finally {
							if (connection != null)
								connection.close();
						}
					}
				});
			}
		};
	}

	private static AppLovinRewardListener createRewardListener() {
		// Every outcome marks a reward as pending; only userRewardVerified grants it, and all the
		// others report false.
		return new AppLovinRewardListener() {
			@Override
			public void userRewardVerified(Object appLovinAd) {
				rewardPending = true;
				rewardGranted = true;
				notifyReward();
			}

			@Override
			public void userOverQuota(Object appLovinAd) {
				rewardPending = true;
				rewardGranted = false;
				notifyReward();
			}

			@Override
			public void userRewardRejected(Object appLovinAd) {
				rewardPending = true;
				rewardGranted = false;
				notifyReward();
			}

			@Override
			public void validationRequestFailed(Object appLovinAd,
					int errorCode) {
				rewardPending = true;
				rewardGranted = false;
				notifyReward();
			}

			@Override
			public void userDeclinedToViewAd(Object appLovinAd) {
				rewardPending = true;
				rewardGranted = false;
				notifyReward();
			}
		};
	}
	
	/**
	 * Ads travel as Object, so this class only holds them and hands them back to AppLovinBridge.
	 */
	public interface AppLovinAdLoadListener {
		public void adReceived(Object appLovinAd);
		public void failedToReceiveAd(int errorCode);
	}

	public interface AppLovinSetAdDisplayListener {
		public void adDisplayed(Object appLovinAd);
		public void adHidden(Object appLovinAd);
	}

	public interface AppLovinRewardListener {
		public void userRewardVerified(Object appLovinAd);
		public void userOverQuota(Object appLovinAd);
		public void userRewardRejected(Object appLovinAd);
		public void validationRequestFailed(Object appLovinAd, int responseCode);
		public void userDeclinedToViewAd(Object appLovinAd);
	}
}
