/*
 * Forwards AdColony interstitial callbacks, by reflection, to a listener object that this code
 * holds only as an Object. requestInterstitial gives AdColony an anonymous listener. Five of its
 * callbacks (request filled, request not filled, opened, expiring, closed) pass their single
 * argument to a same-named method on the target, and the others do nothing. Each forward looks up
 * the target class by name, finds a public method that takes one Object parameter, and invokes it
 * on the given listener. Any lookup or call failure is swallowed and yields null, so a mismatch
 * just drops the callback.
 */
package jp.jalvevik.sdk.AdColonySDK;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AdColonyReflect {

	/**
	 * JalveVikAdColony.javaと同期させること
	 */
	private static final String CLASS_VIDEOADS_ADCOLONY = "jp.jalvevik.sdk.JalveVikAdColony$InterstitialListener";
    /**
     * These are method names looked up on the target class. Each one must match a public method
     * there that takes exactly one Object parameter, because getMethod matches parameter types
     * exactly; a method declared with AdColonyInterstitial would not be found.
     */
    private static final String METHOD_ON_REQUEST_FILLED = "onRequestFilled";
    private static final String METHOD_ON_REQUEST_NOT_FILLED = "onRequestNotFilled";
    private static final String METHOD_ON_OPENED = "onOpened";
    private static final String METHOD_ON_EXPIRING = "onExpiring";
    private static final String METHOD_ON_LEFT_APPLICATION = "onLeftApplication";
    private static final String METHOD_ON_CLOSED = "onClosed";
    private static final String METHOD_ON_CLICKED = "onClicked";
    private static final String METHOD_ON_AUDIO_STARTED = "onAudioStarted";
    private static final String METHOD_ON_AUDIO_STOPPED = "onAudioStopped";
    private static final String METHOD_ON_IAP_EVENT = "onIAPEvent";

	private static final Class<?>[] NULL_PARAM_TYPES = null;
	private static final Object[] NULL_PARAMS = null;

	public static void requestInterstitial(String zoneId, final Object listener) {
		AdColony.requestInterstitial(zoneId, new AdColonyInterstitialListener() {
			@Override
			public void onRequestFilled(AdColonyInterstitial ad) {

				// The listener must be an instance of the named class. Otherwise Method.invoke
				// throws IllegalArgumentException, invokeMethod catches it, and the event is lost
				// without notice.
				invokeMethod(CLASS_VIDEOADS_ADCOLONY, listener, METHOD_ON_REQUEST_FILLED, new Class[]{Object.class}, new Object[]{ad});

			}

			@Override
			public void onRequestNotFilled(AdColonyZone zone) {

				invokeMethod(CLASS_VIDEOADS_ADCOLONY, listener, METHOD_ON_REQUEST_NOT_FILLED, new Class[]{Object.class}, new Object[]{zone});

			}

			@Override
			public void onOpened(AdColonyInterstitial ad) {

				invokeMethod(CLASS_VIDEOADS_ADCOLONY, listener, METHOD_ON_OPENED, new Class[]{Object.class}, new Object[]{ad});

			}

			@Override
			public void onExpiring(AdColonyInterstitial ad) {

				invokeMethod(CLASS_VIDEOADS_ADCOLONY, listener, METHOD_ON_EXPIRING, new Class[]{Object.class}, new Object[]{ad});

			}

			@Override
			public void onLeftApplication(AdColonyInterstitial ad) {
			}

			@Override
			public void onClosed(AdColonyInterstitial ad) {

				invokeMethod(CLASS_VIDEOADS_ADCOLONY, listener, METHOD_ON_CLOSED, new Class[]{Object.class}, new Object[]{ad});

			}

			@Override
			public void onClicked(AdColonyInterstitial ad) {
			}

			@Override
			public void onAudioStarted(AdColonyInterstitial ad) {
			}

			@Override
			public void onAudioStopped(AdColonyInterstitial ad) {
			}

			/**
			 * @see AdColonyInterstitialListener#onIAPEvent(AdColonyInterstitial, String, int)
			 */
			@Override
			public void onIAPEvent(AdColonyInterstitial ad, String product_id, int engagement_type) {
			}

		});
	}

	/**
	 * Finds a public method, inherited ones included, by name and exact parameter types, then
	 * invokes it on providerObj. An exception thrown by the target itself arrives wrapped in
	 * InvocationTargetException and is swallowed like a lookup failure. So null means either a
	 * failure or a method that returned null or void.
	 */
	static Object invokeMethod(Class<?> klass, Object providerObj, String methodName, Class<?>[] paramTypes,
	                           Object[] params) {
		Object ret = null;

		try {
			Method m = klass.getMethod(methodName, paramTypes);
			ret = m.invoke(providerObj, params);
		} catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException e) {
			// reflection failures are ignored; null is returned
		}

		return ret;
	}

	/**
	 * Looks up the class by name and invokes the method on it; returns null on failure.
	 */
	static Object invokeMethod(String providerClassName, Object providerObj,
	                           String methodName, Class<?>[] paramTypes,
	                           Object[] params) {
		Object ret = null;

		try {
			// The class is looked up again on every call. A ClassNotFoundException returns null
			// before any method lookup.
			Class<?> providerClass = Class.forName(providerClassName);
			ret = invokeMethod(providerClass, providerObj, methodName, paramTypes, params);
		} catch (ClassNotFoundException e) {
			// missing class is ignored; null is returned
		}

		return ret;
	}
}
