package jp.jalvevik.sdk;

/**
 * Why an ad network could not deliver; the names match the ones the maio SDK reports.
 */
public enum FailNotificationReason {
	AD_STOCK_OUT,
	RESPONSE,
	NETWORK_NOT_READY,
	NETWORK,
	UNKNOWN,
	VIDEO
}
