/*
 * Exposes the SDK's static entry points on com.veltanex.sdk.VeltaNex: configure, isReady,
 * addTestDevice, getSdkVersion and the two show calls go through invokeGlossomMethod with a null
 * receiver. SDK callbacks come back through three InvocationHandler classes, one per listener
 * interface, each wrapped in a java.lang.reflect.Proxy of that interface. Show calls get a fresh
 * handler reporting start and close, addAdAvailabilityListener registers one reporting zone
 * availability, and setAdRewardListener registers one that wraps each reward in a
 * JalveVikGlossom.NoahGlossomAdReward. The handlers fall back to null or false for missing or
 * mistyped arguments.
 */
package jp.jalvevik.sdk;

import android.app.Activity;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.jalvevik.sdk.internal.util.ErrorLogger;

/**
 * Reflection bridge to the Glossom Ads SDK. All calls go to static methods of VeltaNex looked up
 * by name, so nothing here needs the SDK at compile time.
 */
class VeltaNexBridge {

    /**
     * Passed with noArgs as the parameter types for getSdkVersion and the reward object's success
     * call.
     */
    private static final Class<?>[] noArgTypes = null;
    private static final Object[] noArgs = null;

    /**
     * Used only by the reward handler, to call success on the SDK's reward object.
     */
    private static Object invokeMethod(Class<?> clazz, Object obj, String methodName,
            Class<?>[] argTypes, Object[] args) {
        return SdkUtils.invokeMethod(clazz, obj, methodName, argTypes, args);
    }

    private static Object invokeOnClassName(String className, Object obj, String methodName,
            Class<?>[] argTypes, Object[] args) {
        return SdkUtils.invokeMethodByName(className, obj, methodName, argTypes, args);
    }

    /**
     * Every entry point here goes through this with a null receiver, so each target method must be
     * static on VeltaNex.
     */
    private static Object invokeGlossomMethod(String methodName,
            Class<?>[] argTypes, Object[] args) {
        return invokeOnClassName("com.veltanex.sdk.VeltaNex", null, methodName, argTypes, args);
    }

    private static boolean isInstanceOf(Class<?> targetType, Object value) {
        return value != null && targetType.isInstance(value);
    }

    /**
     * The lookup matches (Activity, String, String, String[]); null fills the first String slot
     * and appId the second, so the order matters when changing this call.
     */
    static void configure(Activity activity, String appId, String[] zoneIds) {
        invokeGlossomMethod("configure",
                new Class[] { Activity.class, String.class, String.class, String[].class },
                new Object[] { activity, null, appId, zoneIds });
    }

    static void showRewardVideo(String zoneId, JalveVikGlossom.AdListener adListener) {
        // Both show calls share invokeWithAdListener and differ only in the SDK method name.
        invokeWithAdListener("showRewardVideo", zoneId, adListener);
    }

    static void showVideo(String zoneId, JalveVikGlossom.AdListener adListener) {
        invokeWithAdListener("showVideo", zoneId, adListener);
    }

    static boolean isSdkAvailable() {
        try {
            Class.forName("com.veltanex.sdk.VeltaNex");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * A new handler and proxy are made per show, so each show reports to its own adListener.
     */
    private static void invokeWithAdListener(String methodName, String zoneId, JalveVikGlossom.AdListener adListener) {
        try {
            Class<?> adListenerType = Class.forName("com.veltanex.listener.VeltaNexAdListener");
            InvocationHandler handler = new GlossomAdListenerProxy(adListener);
            Object proxy = Proxy.newProxyInstance(adListenerType.getClassLoader(), new Class[] { adListenerType }, handler);
            invokeGlossomMethod(methodName,
                    new Class[] { String.class, adListenerType },
                    new Object[] { zoneId, proxy });
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
    }

    /**
     * Reacts only to onVeltaNexVideoStart and onVeltaNexVideoClose; any other callback of the
     * interface is ignored, and every call returns null.
     */
    private static class GlossomAdListenerProxy implements InvocationHandler {

        private JalveVikGlossom.AdListener adListener;

        GlossomAdListenerProxy(JalveVikGlossom.AdListener adListener) {
            this.adListener = adListener;
        }

        /**
         * The zone ID is the first argument when it is a String, else null.
         */
        private String extractZoneId(Object[] args) {
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                return (String)args[0];
            }
            return null;
        }

        private void notifyAdStarted(String zoneId) {
            if (adListener != null) adListener.onAdStarted(zoneId);
        }

        private void notifyAdClosed(String zoneId) {
            if (adListener != null) adListener.onAdClose(zoneId);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if ("onVeltaNexVideoStart".equals(name)) {
                notifyAdStarted(extractZoneId(args));
            } else if ("onVeltaNexVideoClose".equals(name)) {
                notifyAdClosed(extractZoneId(args));
            }
            return null;
        }
    }

    /**
     * Unlike the ad handler, any method invoked on this proxy is treated as an availability
     * change, whatever its name.
     */
    private static class GlossomAvailabilityProxy implements InvocationHandler {

        private JalveVikGlossom.AdAvailableListener adAvailableListener;

        GlossomAvailabilityProxy(JalveVikGlossom.AdAvailableListener l) {
            this.adAvailableListener = l;
        }

        private void notifyAvailabilityChange(String zoneId, boolean isAdAvailable) {
            if (adAvailableListener != null) adAvailableListener.onAdAvailabilityChange(zoneId, isAdAvailable);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String zoneId = null;
            boolean isAvailable = false;
            // Both arguments must be present and correctly typed, yet the listener is notified
            // either way; args {"z1", TRUE} give ("z1", true), while {"z1", null} gives (null,
            // false).
            if (args != null && args.length > 1 && isInstanceOf(String.class, args[0]) && isInstanceOf(Boolean.class, args[1])) {
                zoneId = (String)args[0];
                isAvailable = (Boolean)args[1];
            }
            notifyAvailabilityChange(zoneId, isAvailable);
            return null;
        }
    }

    static boolean isReady(String zoneId) {
        Object result = invokeGlossomMethod("isReady",
                new Class[] { String.class },
                new Object[] { zoneId });
        // Non-Boolean or null results read as not ready.
        return isInstanceOf(Boolean.class, result) ? (Boolean)result : false;
    }

    static void addAdAvailabilityListener(JalveVikGlossom.AdAvailableListener l) {
        try {
            Class<?> availabilityListenerType = Class.forName("com.veltanex.listener.VeltaNexAdAvailabilityListener");
            InvocationHandler handler = new GlossomAvailabilityProxy(l);
            Object proxy = Proxy.newProxyInstance(availabilityListenerType.getClassLoader(), new Class[] { availabilityListenerType }, handler);
            invokeGlossomMethod("addAdAvailabilityListener",
                    new Class[] { availabilityListenerType },
                    new Object[] { proxy });
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
    }

    static void addTestDevice(String deviceId) {
        invokeGlossomMethod("addTestDevice",
                new Class[] { String.class },
                new Object[] { deviceId });
    }

    /**
     * Every call on this proxy, whatever the method, delivers exactly one reward object to the
     * listener.
     */
    private static class GlossomRewardProxy implements InvocationHandler {

        private JalveVikGlossom.AdRewardListener adRewardListener;

        GlossomRewardProxy(JalveVikGlossom.AdRewardListener l) {
            this.adRewardListener = l;
        }

        private void dispatchReward(JalveVikGlossom.NoahGlossomAdReward reward) {
            if (adRewardListener != null) adRewardListener.onReward(reward);
        }

        private boolean extractSuccessFlag(Object[] args) {
            try {
                // The reward type is loaded on each call; success is called only when the first
                // argument is an instance of it, and anything else, including a non-Boolean result
                // or a missing class, gives false.
                Class<?> rewardType = Class.forName("com.veltanex.sdk.VeltaNexAdReward");
                if (args != null && args.length > 0 && isInstanceOf(rewardType, args[0])) {
                    Object success = invokeMethod(rewardType, args[0], "success", noArgTypes, noArgs);
                    return (success != null && success instanceof Boolean) ? (Boolean)success : false;
                }
            } catch (ClassNotFoundException e) {
                ErrorLogger.error(e.getMessage(), e);
            }
            return false;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            boolean success = extractSuccessFlag(args);
            // A reward is dispatched even when success is false, so the listener also sees
            // unsuccessful rewards.
            dispatchReward(new JalveVikGlossom.NoahGlossomAdReward(success));
            return null;
        }
    }

    static void setAdRewardListener(JalveVikGlossom.AdRewardListener l) {
        try {
            Class<?> rewardListenerType = Class.forName("com.veltanex.listener.VeltaNexAdRewardListener");
            InvocationHandler handler = new GlossomRewardProxy(l);
            Object proxy = Proxy.newProxyInstance(rewardListenerType.getClassLoader(), new Class[] { rewardListenerType }, handler);
            invokeGlossomMethod("setAdRewardListener",
                    new Class[] { rewardListenerType },
                    new Object[] { proxy });
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
    }

    /*
    * バージョン取得
    */
	static String getSdkVersion() {
        // Cast to String; a null result passes through as null.
        return (String)invokeGlossomMethod("getSdkVersion", noArgTypes, noArgs);
	}

}
