/* Stand-in for the maio ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package jp.maio.sdk.android;

public enum FailNotificationReason {
    RESPONSE,
    AD_STOCK_OUT
}
