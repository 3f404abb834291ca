package jp.jalvevik.sdk;

/**
 * Why connect() failed; Unity receives the ordinal, so the order stays.
 */
public enum FailConnectReason {
	NETWORK,
	UNSUPPORTED,
	NOT_DELIVERY
}
