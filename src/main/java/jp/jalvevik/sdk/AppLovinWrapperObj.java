package jp.jalvevik.sdk;

/**
 * Holds an AppLovin ad and its listener as plain Objects, so this class never links against
 * AppLovin types.
 */
public class AppLovinWrapperObj {
	Object adObject;
	Object adListener;
}
