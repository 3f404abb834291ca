/*
 * Groups one ad object with its type, format and zone-related ids.
 */
package jp.jalvevik.sdk;

class NendWrapperObj{
	int adType;
	Object adObject;
	JalveVikDataManager.AdType adFormat;
	String appId;
	String zoneId;
	String mediaId;
	int spotId;
}
