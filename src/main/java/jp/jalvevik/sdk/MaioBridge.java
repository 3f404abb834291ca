/*
 * Drives the ad SDK under jp.maio.sdk.android through static methods of its MaioAds class, each
 * looked up by name and called via SdkUtils.invokeMethodByName with a null receiver. initMaio
 * registers a dynamic proxy of the SDK's listener interface whose MaioListenerProxy handler
 * converts each callback's loosely typed arguments into calls on a JalveVikMaio.MaioAdsListener.
 * showAd, canShowAd, setAdTestMode and getSdkVersion are thin calls on the same class; only
 * initMaio and isSdkAvailable load a class directly, and the rest leave lookup failures to
 * SdkUtils.
 */
package jp.jalvevik.sdk;

import android.app.Activity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.jalvevik.sdk.internal.util.ErrorLogger;

class MaioBridge {
    /**
     * Passed with noArgs as the parameter types for getSdkVersion.
     */
    private static final Class<?>[] noArgTypes = null;
    private static final Object[] noArgs = null;

    /**
     * The class is named by its fully qualified name and resolved by SdkUtils on each call.
     */
    private static Object invokeMethod(String fqcn, Object target, String methodName,
            Class<?>[] argTypes, Object[] args) {
        return SdkUtils.invokeMethodByName(fqcn, target, methodName, argTypes, args);
    }

    private static Object invokeMaioMethod(String methodName,
            Class<?>[] argTypes, Object[] args) {
        return invokeMethod("jp.maio.sdk.android.MaioAds", null, methodName, argTypes, args);
    }

    /**
     * Null is never an instance, so a null result reads as false in canShowAd.
     */
    private static boolean isInstanceOf(Class<?> targetType, Object value) {
        return value != null && targetType.isInstance(value);
    }

    static void initMaio(Activity activity, String mediaId, JalveVikMaio.MaioAdsListener listener) {
        try {
            Class<?> adsListenerType = Class.forName("jp.maio.sdk.android.MaioAdsListenerInterface");
            InvocationHandler handler = new MaioListenerProxy(listener);
            // Using the interface's own class loader guarantees the interface is visible to it, as
            // newProxyInstance requires.
            Object proxy = Proxy.newProxyInstance(adsListenerType.getClassLoader(), new Class[] { adsListenerType }, handler);
            // init is static on MaioAds; this proxy is the only path by which SDK callbacks reach
            // listener.
            invokeMaioMethod("init",
                    new Class[] { Activity.class, String.class, adsListenerType },
                    new Object[] { activity, mediaId, proxy });
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
    }

    /**
     * Maps SDK listener calls by method name onto maioAdsListener; onStartedAd and unknown names
     * are ignored, and every call returns null.
     */
    private static class MaioListenerProxy implements InvocationHandler {

        private JalveVikMaio.MaioAdsListener maioAdsListener;

        MaioListenerProxy(JalveVikMaio.MaioAdsListener l) {
            this.maioAdsListener = l;
        }

        /**
         * Returns the first argument only if it is a String; null, absent or other types give
         * null.
         */
        private String extractStringArg(Object[] args) {
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                return (String)args[0];
            }
            return null;
        }

        /**
         * A null listener skips every notification.
         */
        private void notifyChangedCanShow(String zoneId, boolean canShow) {
            if (maioAdsListener != null) maioAdsListener.onChangedCanShow(zoneId, canShow);
        }

        private void notifyOpenAd(String zoneId) {
            if (maioAdsListener != null) maioAdsListener.onOpenAd(zoneId);
        }

        private void notifyFinishedAd(int playtime, boolean isSkipped, int duration, String zoneId) {
            if (maioAdsListener != null) maioAdsListener.onFinishedAd(playtime, isSkipped, duration, zoneId);
        }

        private void notifyClosedAd(String zoneId) {
            if (maioAdsListener != null) maioAdsListener.onClosedAd(zoneId);
        }

        private void notifyClickedAd(String zoneId) {
            if (maioAdsListener != null) maioAdsListener.onClickedAd(zoneId);
        }

        private void notifyFailed(FailNotificationReason reason, String zoneId) {
            if (maioAdsListener != null) maioAdsListener.onFailed(reason, zoneId);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            switch (methodName) {
            case "onChangedCanShow":
                String notifyZoneId = null;
                boolean canShow = false;
                // Zone ID falls back to null and canShow to false when an argument is null or of
                // another type; for example args {"z1", TRUE} reach the listener as
                // onChangedCanShow("z1", true).
                if (args != null && args.length > 0) {
                    notifyZoneId = (args[0] != null && args[0] instanceof String) ? (String)args[0] : null;
                    canShow = (args[1] != null && args[1] instanceof Boolean) ? (Boolean)args[1] : false;
                }
                notifyChangedCanShow(notifyZoneId, canShow);
                break;
            case "onOpenAd":
                notifyOpenAd(extractStringArg(args));
                break;
            case "onStartedAd":
                // 何もしない
                break;
            case "onFinishedAd":
                int playtime = 0;
                boolean isSkipped = false;
                int duration = 0;
                String finishedZoneId = null;
                // Four positional arguments are expected: playtime, skipped flag, duration and
                // zone ID, each taking its default when mistyped; {30, false, 30, "z1"} arrives as
                // onFinishedAd(30, false, 30, "z1"), while a null duration arrives as 0.
                if (args != null && args.length > 0) {
                    playtime = (args[0] != null && args[0] instanceof Integer) ? (Integer)args[0] : 0;
                    isSkipped = (args[1] != null && args[1] instanceof Boolean) ? (Boolean)args[1] : false;
                    duration = (args[2] != null && args[2] instanceof Integer) ? (Integer)args[2] : 0;
                    finishedZoneId = (args[3] != null && args[3] instanceof String) ? (String)args[3] : null;
                }
                notifyFinishedAd(playtime, isSkipped, duration, finishedZoneId);
                break;
            case "onClosedAd":
                notifyClosedAd(extractStringArg(args));
                break;
            case "onClickedAd":
                notifyClickedAd(extractStringArg(args));
                break;
            case "onFailed":
                // The SDK's reason is matched by toString against each FailNotificationReason
                // constant; RESPONSE is kept when nothing matches or the first argument is null,
                // so an unknown value and one printing RESPONSE both end up as RESPONSE.
                FailNotificationReason reason = FailNotificationReason.RESPONSE;
                if (args[0] != null) {
                    FailNotificationReason tmpReasons[] = FailNotificationReason.values();
                    for (FailNotificationReason tmp : tmpReasons) {
                        if (args[0].toString().equals(tmp.toString())) {
                            reason = tmp;
                            break;
                        }
                    }
                }
                String failedZoneId = (args[1] != null && args[1] instanceof String) ? (String)args[1] : null;
                notifyFailed(reason, failedZoneId);
                break;
            }
            return null;
        }
    }

    static void showAd(String zoneId) {
        invokeMaioMethod("show",
                new Class[] { String.class }, new Object[] { zoneId });
    }

    static boolean canShowAd(String zoneId) {
        Object result = invokeMaioMethod("canShow",
                new Class[] { String.class }, new Object[] { zoneId });
        // Anything but a Boolean, including null, counts as not showable.
        return isInstanceOf(Boolean.class, result) ? (Boolean)result : false;
    }

	static boolean isSdkAvailable() {
        try {
            // Only presence of the class is checked; the exception is swallowed without logging.
            Class.forName("jp.maio.sdk.android.MaioAds");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
	}

    static void setAdTestMode(boolean flag) {
        // Matched against setAdTestMode(boolean), so the primitive type is used for the lookup
        // while the value goes in boxed.
        invokeMaioMethod("setAdTestMode",
                new Class[] { boolean.class }, new Object[] { flag });
    }

	/*
	* バージョン取得
	*/
	static String getSdkVersion() {
        // Cast to String; a null result passes through as null.
        return (String)invokeMaioMethod("getSdkVersion", noArgTypes, noArgs);
    }
}
