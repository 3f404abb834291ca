package jp.jalvevik.sdk;

/**
 * Holds an AppLovin ad and the ad that it loaded as plain Objects, so this class never links against
 * AppLovin types.
 */
public class AppLovinWrapperObj {
	Object adObject;
	Object loadedAd;
}
