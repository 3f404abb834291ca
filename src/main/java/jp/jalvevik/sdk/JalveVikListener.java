package jp.jalvevik.sdk;

/**
 * Receives the SDK's connection and video ad events.
 */
public interface JalveVikListener {

	void onVideoAdsAvailabilityChange(String zoneId, boolean available);

	void onVideoAdsOpen(String zoneId);

	void onVideoAdsClose(String zoneId);

	void onVideoAdsReward(boolean isSuccess);

	void onConnectFailed(FailConnectReason failConnectReason);
}
