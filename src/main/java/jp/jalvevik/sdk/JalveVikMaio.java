/*
 * Drives the maio ad network through MaioBridge for JalveVik, with all state in static fields.
 * init checks support, posts a twenty-second load timeout and registers a MaioAdsListener that
 * handles availability, open, finish, close and failure reports. Availability before the timeout
 * records zones that turned on; at the timeout, unseen zones are reported unavailable, or if none
 * turned on a stock-out report per zone goes to the server and JalveVik.loadMediaType moves on.
 * Reward status comes from onFinishedAd and is delivered only when a reward-type zone closes. Ids
 * from the bridge are maio ids mapped back through SdkUtils; app-facing calls map SDK zone ids to
 * maio ids.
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

class JalveVikMaio {

	// data
	private static LinkedHashMap<String, Boolean> availableZones = null;
    /**
     * True from init until the first availability change is forwarded; with finished set, it
     * causes late reports to be dropped.
     */
    private static boolean awaitingAvailability = false;

	// callbacks
	private static JalveVikListener listener = null;

	// rewarded
	private static boolean rewardGranted = false;

    /**
     * Set by the load timeout and reset by init.
     */
    private static boolean finished = false;
    /**
     * Application context for the stock-out reports; cleared by the timeout.
     */
    private static Context appContext = null;
    /**
     * Ids from init, each treated as a maio id by the timeout and stock-out report.
     */
    private static String[] zoneIds = null;

    /**
     * With no arguments, the Handler uses the looper of the thread that first initializes this
     * class.
     */
    private static final Handler handler = new Handler();

    /**
     * 広告読み込みタイムアウト
     */
    private static void onLoadTimeout() {
        // Closes the load window; after this, onChangedCanShow no longer records zones.
        finished = true;

        if (availableZones != null) {
            // A zone passed to init but never reported "on" gets
            // onVideoAdsAvailabilityChange(false) for its SDK zone id, if SdkUtils can map it.
            for (int i = 0; i < zoneIds.length; i++) {
                if (!availableZones.containsKey(zoneIds[i])) {
                    // zone
                    JalveVikData data = SdkUtils.getAdData(zoneIds[i], JalveVikDataManager.ZoneIdMethodType.MAIO);
                    if (data == null) {
                        continue;
                    }
                    if (listener != null) {
                        listener.onVideoAdsAvailabilityChange(data.zoneId, false);
                    }
                }
            }
            // Dropping the map lets the next init record from empty.
            availableZones.clear();
            availableZones = null;
        }
        else {
            // No zone turned on within twenty seconds.
            reportStockOut();
        }

        appContext = null;
    }

    private static void reportStockOut() {
        // One pool task per zone sends the maio media id, the zone's maio id and AD_STOCK_OUT;
        // unmapped zones are skipped and exceptions swallowed.
        for (int i = 0; i < zoneIds.length; i++) {
            final String zoneId = zoneIds[i];
            ThreadPool.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    Connection con = null;
                    try {
                        ApiRequestBuilder builder = ApiRequestBuilder.getInstance(appContext);

                        // zone
                        JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.MAIO);
                        if (data == null) {
                            return;
                        }

                        // api
                        builder.requestNoStock(JalveVikDataManager.AdNetType.MAIO, JalveVikDataManager.getInstance().getVideoAdsMaioId(), data.maioId, FailNotificationReason.AD_STOCK_OUT.toString());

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

        // Does not wait for the tasks, so the next network starts at once.
        JalveVik.loadMediaType();
    }

	public static void init(Activity activity, String appId, final JalveVikListener listener, String[] zoneIds) {

		// version check
		if (!isSupported() || !MaioBridge.isSdkAvailable()) {

            // メイオのSDKが含まれていない場合は、次の広告媒体に切り替え
            JalveVik.loadMediaType();
            // No timeout or listener is set up for this call.
            return;
        }

        JalveVikMaio.listener = listener;

        JalveVikMaio.appContext = activity.getApplicationContext();
        JalveVikMaio.zoneIds = zoneIds;

        // This class never cancels the posted runnable, so the 20000 ms timeout runs once for each
        // init.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onLoadTimeout();
            }
        }, 20000);

        // Reset per init so the new window starts open.
        JalveVikMaio.awaitingAvailability = true;
        JalveVikMaio.finished = false;

		// Maio SDK 初期化
		MaioBridge.initMaio(activity, appId, new MaioAdsListener() {

			// onStartedAd and onClickedAd are ignored.
			@Override
			public void onStartedAd(String zoneId) {
				// no use
			}

			@Override
			public void onFinishedAd(int playtime, boolean skipped,
					int duration, String zoneId) {

                // 成功報酬カウント
				if(!skipped && (playtime >= duration)) {
					// True only for an unskipped play that reached its full length: playtime 30
					// with duration 30 grants it, 29 with 30 does not. The value of the last
					// finished play stays until a close consumes it.
					JalveVikMaio.rewardGranted = true;
				} else {
					JalveVikMaio.rewardGranted = false;
				}
			}

			@Override
			public void onClosedAd(final String zoneId) {
				// zone
				final JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.MAIO);
				// Unmapped zones end here, with no close, reward or play-end report.
				if (data == null) {
					return;
				}

				listener.onVideoAdsClose(data.zoneId);

				// 報酬設定
				if(data.getType() == JalveVikDataManager.AdType.REWARD) {
					// Only reward-type zones receive the flag, which is then reset so the next
					// play starts from false.
					listener.onVideoAdsReward(JalveVikMaio.rewardGranted);
					JalveVikMaio.rewardGranted = false;
				}

				// Copied to a final local for the background play-end report, which uses the
				// captured activity's application context and swallows failures.
				final String maioId = data.maioId;
				ThreadPool.getExecutor().submit(new Runnable() {
					@Override
					public void run() {
						Connection con = null;
						try {
							// api
							ApiRequestBuilder builder = ApiRequestBuilder.getInstance(activity.getApplicationContext());
							builder.requestPlayEnd(JalveVikDataManager.AdNetType.MAIO, JalveVikDataManager.getInstance().getVideoAdsMaioId(), maioId);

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

			@Override
			public void onClickedAd(String zoneId) {
				// no use
			}

			@Override
			public void onOpenAd(String zoneId) {
				// zone
				JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.MAIO);
				// Open is forwarded for each mapped zone, however often it is reported.
				if (data == null) {
					return;
				}

				listener.onVideoAdsOpen(data.zoneId);
			}

			@Override
			public void onChangedCanShow(final String zoneId, final boolean newValue) {
				// タイムアウト後に通知が上がった場合は応答しない
				if (awaitingAvailability && finished) {
					return;
				}

				// zone
				JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.MAIO);
				// Unmapped zones return before being recorded, so if only they turn on,
				// availableZones stays null and the timeout reports stock out.
				if (data == null) {
					return;
				}

                // Inside the window "off" reports are dropped; "on" reports are stored and then
                // forwarded.
                if (!finished) {
                    if (!newValue) {
                        return;
                    }

                    // どのゾーンが広告応答可能になったのかを格納
                    if (availableZones == null) {
                        availableZones = new LinkedHashMap<String, Boolean>();
                    }
                    availableZones.put(zoneId, newValue);
                }

                // 初回のみ更新通知
                awaitingAvailability = false;

                // 広告状況更新
				listener.onVideoAdsAvailabilityChange(data.zoneId, newValue);
			}

			@Override
			public void onFailed(FailNotificationReason reason, final String zoneId) {

                // 広告在庫無しの場合は、サーバーに通知しない
                if (reason == FailNotificationReason.AD_STOCK_OUT) {
                    // Stock-out failures are not sent; any other reason is reported with the
                    // bridge's zone id as given, not mapped through SdkUtils.
                    return;
                }

                // エラー原因を通知する
				ThreadPool.getExecutor().submit(new Runnable() {
					@Override
					public void run() {
						Connection con = null;
						try {
                            // api
							ApiRequestBuilder builder = ApiRequestBuilder.getInstance(activity.getApplicationContext());
							builder.requestNoStock(JalveVikDataManager.AdNetType.MAIO, JalveVikDataManager.getInstance().getVideoAdsMaioId(), zoneId, reason.toString());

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
		// Looked up by the SDK's own zone id; the bridge is asked about the matching maio id.
		if (data == null) {
			return false;
		}

		// version check
		if (!isSupported()) {
			return false;
		}

		// ok or not
		return MaioBridge.canShowAd(data.maioId);
	}

	/**
	 * 広告再生
	 * @param zoneId
	 */
	public static void showAd(String zoneId) {
		// version check
		if (!isSupported()) {
			// Unsupported API levels and unknown zones return with no callback.
			return;
		}

		// zone
		JalveVikData data = SdkUtils.getAdData(zoneId, JalveVikDataManager.ZoneIdMethodType.JALVEVIK);
		if (data == null) {
			return;
		}

		MaioBridge.showAd(data.maioId);
	}

	/**
	 * Maioのテストモード
	 * @param enabled
	 */
	public static void setAdTestMode(boolean enabled) {
		// version check
		if (!isSupported()) {
			return;
		}

        // Only the API level is checked before the flag is passed on.
        MaioBridge.setAdTestMode(enabled);
	}

	/**
	 * Maioがサポートしている？
	 */
	private static boolean isSupported() {
		// API level 16 is the minimum; each failed check logs a debug message.
		boolean check = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);
		if (!check) {
			ErrorLogger.debug("Video ads is not supported before API Level 16.");
		}
		return check;
	}

	/**
	 * MaioのSDK Version
	 * @return メディアSDK Version
	 */
	public static String getSdkVersion() {
        String version = "";

        // The result is an empty string, never null, when the SDK is absent or reports no version.
        if (MaioBridge.isSdkAvailable()) {
            version = MaioBridge.getSdkVersion();
            if (version == null) {
                version= "";
            }
        }

		return version;
	}

	/**
	 * Callbacks MaioBridge delivers to the listener built in init, which treats each zoneId as a
	 * maio id.
	 */
	public interface MaioAdsListener {
		void onChangedCanShow(String zoneId, boolean newValue);

		void onOpenAd(String zoneId);

		void onStartedAd(String zoneId);

		void onClosedAd(String zoneId);

		void onFailed(FailNotificationReason reason, String zoneId);

		void onClickedAd(String zoneId);

		void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);
	}
}
