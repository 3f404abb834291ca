/* Stand-in for the maio ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package jp.maio.sdk.android;

public interface MaioAdsListenerInterface {
    void onChangedCanShow(String zoneId, boolean newValue);

    void onOpenAd(String zoneId);

    void onStartedAd(String zoneId);

    void onFinishedAd(int playtime, boolean skipped, int duration, String zoneId);

    void onClosedAd(String zoneId);

    void onFailed(FailNotificationReason reason, String zoneId);
}
