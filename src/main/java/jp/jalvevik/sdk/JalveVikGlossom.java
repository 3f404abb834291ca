/*
 * Drives the GPA ad network through VeltaNexBridge on behalf of JalveVik, with all state held in
 * static fields. init checks support, starts a three-second timeout, configures the bridge and
 * registers reward and availability listeners; availability reports before the timeout record
 * which zones turned on. When the timeout fires, zones never seen get an "unavailable" callback,
 * or, if none turned on, a stock-out report per zone goes to the server and JalveVik.loadMediaType
 * moves on to the next network. Zone ids from the bridge are GPA ids mapped back through SdkUtils,
 * while app-facing calls look up the SDK's own zone id and pass its GPA id to the bridge.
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

class JalveVikGlossom {

    /**
     * Built once by getAdListener and reused for every later show call.
     */
    private static AdListener adListener;

	/**
	 * GPA zone ids that reported "available" before the timeout; null until the first such report
	 * and reset to null by onLoadTimeout.
	 */
	private static LinkedHashMap<String, Boolean> availableZones = null;
    /**
     * True from init until the first availability change is forwarded to the listener; together
     * with finished it decides whether late reports are dropped.
     */
    private static boolean awaitingAvailability = false;

	// ads status
	private static boolean adOpen = false;

	// callbacks
	private static JalveVikListener listener = null;

    /**
     * Set once the load timeout has run; reset by init.
     */
    private static boolean finished = false;
    /**
     * Ids passed to init; the timeout and stock-out reporting read them, so both rely on init
     * having run first.
     */
    private static String[] zoneIds = null;
    private static Context appContext = null;

    /**
     * Handler() with no argument binds to the looper of the thread that first initializes this
     * class.
     */
    private static final Handler handler = new Handler();

    /**
     * 広告読み込みタイムアウト
     */
    private static void onLoadTimeout() {
        // Closes the load window, so the availability listener stops recording zones.
        finished = true;

        if (availableZones != null) {
            // Each init zone id is looked up as a GPA id; with zones A and B passed in and only A
            // reported, B's SDK zone receives onVideoAdsAvailabilityChange(false).
            for (int i = 0; i < zoneIds.length; i++) {
                if (!availableZones.containsKey(zoneIds[i])) {
                    // zone
                    JalveVikData data = SdkUtils.getAdData(zoneIds[i], JalveVikDataManager.ZoneIdMethodType.GPA);
                    if (data == null) {
                        continue;
                    }
                    if (listener != null) {
                        listener.onVideoAdsAvailabilityChange(data.zoneId, false);
                    }
                }
            }
            // Clearing and dropping the map means a later init starts recording from empty.
            availableZones.clear();
            availableZones = null;
        }
        else {
            // No zone became available within the window.
            reportStockOut();
        }

        appContext = null;
    }

    private static void reportStockOut() {
        // One pool task per zone; each sends the GPA media id, the zone's GPA id and the
        // AD_STOCK_OUT reason, skips zones SdkUtils cannot map, and swallows IOException and the
        // key and algorithm exceptions.
        for (int i = 0; i < zoneIds.length; i++) {
            final String zoneId = zoneIds[i];
            ThreadPool.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    Connection con = null;
                    try {
                        ApiRequestBuilder builder = ApiRequestBuilder.getInstance(appContext);

                        // zone
                        JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.GPA);
                        if (data == null) {
                            return;
                        }

                        // api
                        builder.requestNoStock(JalveVikDataManager.AdNetType.GPA, JalveVikDataManager.getInstance().getVideoAdsGpaId(), data.gpaId, FailNotificationReason.AD_STOCK_OUT.toString());

                    } catch (IOException e) {
                    } catch (NoSuchAlgorithmException e) {
                    } catch (InvalidKeyException e) {
                    } finally {
                        if (con != null)
                            con.close();
                    }
                }
            });
        }

        // Called right after submitting, without waiting for the reports, so the next network
        // starts loading at once.
        JalveVik.loadMediaType();
    }

    /**
	 * 初期化
	 * @param activity
	 * @param appId
	 * @param zoneIds
     * @param listener
     * @param zoneCount
     *
	 */
	public static void init(Activity activity, String appId, String[] zoneIds, JalveVikListener listener, int zoneCount) {

		// version check
		if (!isSupported() || !VeltaNexBridge.isSdkAvailable()) {

            // グロソムのSDKが含まれていない場合は、次の広告媒体に切り替え
            JalveVik.loadMediaType();
            // Nothing else is set up, so no timeout or listener from this call will fire.
            return;
		}

        JalveVikGlossom.listener = listener;

        // Reset per init so the new load window starts open.
        JalveVikGlossom.awaitingAvailability = true;
        JalveVikGlossom.finished = false;

        // タイムアウト監視
        JalveVikGlossom.appContext = activity.getApplicationContext();
        JalveVikGlossom.zoneIds = zoneIds;

        // The 3000 ms window starts before configure is called; this class never cancels the
        // posted runnable.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoadTimeout();
            }
        }, 3000);

        VeltaNexBridge.configure(activity, appId, zoneIds);

		// 成功報酬受信（リワード広告のみ）
		addRewardListener(new AdRewardListener() {
			@Override
			public void onReward(NoahGlossomAdReward reward) {
				// Uses the listener passed to init and forwards only the bridge's success flag.
				listener.onVideoAdsReward(reward.isSuccess());
			}
		});

		addAvailableListener(new AdAvailableListener() {
			@Override
			public void onAdAvailabilityChange(String zoneId, boolean on) {
				// タイムアウト後に通知が上がった場合は応答しない
                if (awaitingAvailability && finished) {
                	return;
				}

                // Inside the window "off" reports are ignored and "on" reports are recorded, even
                // for zones SdkUtils cannot map below.
                if (!finished) {
                    if (!on) {
                        return;
                    }

                    // どのゾーンが広告応答可能になったのかを格納
                    if (availableZones == null) {
                        availableZones = new LinkedHashMap<String, Boolean>();
                    }
                    availableZones.put(zoneId, on);
                }

				// zone
				JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.GPA);
				// Unmapped zones stop here; for a mapped one awaitingAvailability is cleared and
				// the listener told. For example, zone A on at 1 s is recorded and forwarded, at 3
				// s the timeout marks the rest unavailable, and A turning off at 10 s still
				// reaches the listener as false.
				if (data == null) {
					return;
				}

                // 初回のみ更新通知
                awaitingAvailability = false;

				// 広告状況更新
				listener.onVideoAdsAvailabilityChange(data.zoneId, on);
			}
		});
	}

	/**
	 * 広告が準備できているか取得
	 * @param zoneId
	 * @return true：広告OK, false：広告NG
	 */
	public static boolean isAdAvailable(String zoneId) {
		// zone
		JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.JALVEVIK);
		// Looked up by the SDK's own zone id; the bridge is then asked about the matching GPA id.
		if (data == null) {
			return false;
		}

		// version check
		if (!isSupported()) {
			return false;
		}

		// ok or not
		return VeltaNexBridge.isReady(data.gpaId);
	}

	/**
	 * 広告再生
	 * @param activity
	 * @param zoneId
	 */
	public static void showRewardVideo(final Activity activity, String zoneId, final JalveVikListener listener) {
		// version check
		if (!isSupported()) {
			// Unsupported API levels and unknown zones return silently, with no callback.
			return;
		}

		// zone
		JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.JALVEVIK);
		if (data == null) {
			return;
		}

        // getAdListener keeps the first listener and activity it ever received, not necessarily
        // these.
        VeltaNexBridge.showRewardVideo(data.gpaId, getAdListener(listener, activity));
	}

    /**
     * 広告再生
     * @param activity
     * @param zoneId
     */
    public static void showVideo(final Activity activity, String zoneId, final JalveVikListener listener) {
        // version check
        if (!isSupported()) {
            return;
        }

        // zone
        JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.JALVEVIK);
        if (data == null) {
            return;
        }

        // Same path as showRewardVideo, using the bridge's non-reward show call.
        VeltaNexBridge.showVideo(data.gpaId, getAdListener(listener, activity));
    }

	/**
	 * 報酬リスナー設定
	 * @param listener
	 */
	public static void addRewardListener(AdRewardListener listener) {
		// version check
		if (!isSupported()) {
			return;
		}

		VeltaNexBridge.setAdRewardListener(listener);
	}

	/**
	 * 広告可能通知リスナー設定
	 * @param listener
	 */
	public static void addAvailableListener(AdAvailableListener listener) {
		// version check
		if (!isSupported()) {
			return;
		}

		VeltaNexBridge.addAdAvailabilityListener(listener);
	}

	/**
	 * テスト用
	 * @param deviceId
	 */
	public static void addTestDevice(String deviceId) {
		// version check
		if (!isSupported()) {
			return;
		}

        VeltaNexBridge.addTestDevice(deviceId);
	}

	/**
	 * Glossomがサポートしている？
	 */
	private static boolean isSupported() {
		// API level 16 (JELLY_BEAN) is the minimum; each failed check logs a debug line.
		boolean check = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
		if (!check) {
			ErrorLogger.debug("Video ads is not supported before API Level 16.");
		}
		return check;
	}

	/**
	 * GlossomのSDK Version
	 * @return メディアSDK Version
	 */
	public static String getSdkVersion() {
        String version = "";

        // The result is an empty string, never null, when the SDK is absent or reports no version.
        if (VeltaNexBridge.isSdkAvailable()) {
            version = VeltaNexBridge.getSdkVersion();
            if (version == null) {
                version= "";
            }
        }

		return version;
	}

	private static AdListener getAdListener(final JalveVikListener listener, final Activity activity) {
		// Built only on the first call, so the listener and activity captured here serve every
		// later show call too; later arguments are ignored.
		if (adListener == null) {
			adListener = new AdListener() {
				@Override
				public void onAdStarted(String zoneId) {
					// adOpen makes repeated start reports produce one onVideoAdsOpen until
					// onAdClose resets it; it is set before the zone lookup, so an unmapped zone
					// also sets it.
					if (!adOpen) {
						adOpen = true;
						// zone
						JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.GPA);
						if (data == null) {
							return;
						}

						listener.onVideoAdsOpen(data.zoneId);
					}
				}

				@Override
				public void onAdClose(String zoneId) {
					// Cleared first so the next start report is forwarded even when this zone
					// cannot be mapped.
					adOpen = false;

					// zone
					final JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.GPA);
					if (data == null) {
						return;
					}

					listener.onVideoAdsClose(data.zoneId);

					// The play-end report runs on the pool after the close callback, using the
					// captured activity's application context, with exceptions swallowed.
					ThreadPool.getExecutor().submit(new Runnable() {
						@Override
						public void run() {
							Connection con = null;
							try {
								// api
								ApiRequestBuilder builder = ApiRequestBuilder.getInstance(activity.getApplicationContext());
								builder.requestPlayEnd(JalveVikDataManager.AdNetType.GPA, JalveVikDataManager.getInstance().getVideoAdsGpaId(), data.gpaId);

							} catch (IOException e) {
							} catch (NoSuchAlgorithmException e) {
							} catch (InvalidKeyException e) {
							} finally {
								if (con != null)
									con.close();
							}
						}
					});

				}
			};
		}

		return adListener;
	}

    /**
     * Callback types the bridge invokes; init registers the first two, and getAdListener supplies
     * the third for show calls.
     */
    public interface AdRewardListener {
        void onReward(NoahGlossomAdReward adReward);
    }

    public interface AdAvailableListener {
        void onAdAvailabilityChange(String zoneId, boolean on);
    }

    public interface AdListener {
        void onAdStarted(String zoneId);
        void onAdClose(String zoneId);
    }

    /**
     * Carries whether a reward was earned; the no-argument constructor leaves success false.
     */
    public static class NoahGlossomAdReward {
        private boolean success;
        private NoahGlossomAdReward() {
        }
        NoahGlossomAdReward(boolean success) {
            this.success = success;
        }
        public boolean isSuccess() {
            return success;
        }
    }
}
