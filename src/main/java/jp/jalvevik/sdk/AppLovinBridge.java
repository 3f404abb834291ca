/*
 * Wraps the ad SDK under com.applovin behind static methods that look up its classes by name and
 * call them through SdkUtils, so callers hold every SDK object only as Object. A typical flow is
 * createAndInitSdk for the SDK instance, preloadAd or loadNextAdForZone to fetch an ad,
 * createInterstitialAd or createIncentivizedAd to build an ad object from that instance, and
 * showAndRenderAd or showRewardedAd to display it. Each listener the SDK needs is a
 * java.lang.reflect.Proxy whose handler turns SDK callbacks into calls on the matching
 * JalveVikAppLovin listener. Most methods log and swallow reflection failures, returning null or
 * doing nothing.
 */
package jp.jalvevik.sdk;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.jalvevik.sdk.internal.util.ErrorLogger;

/**
 * Reflection bridge to the AppLovin SDK, so this library compiles and runs without AppLovin on the
 * classpath. Every AppLovin type is looked up by name, and AppLovin listeners are built as dynamic
 * proxies that forward to the JalveVikAppLovin listener interfaces.
 */
class AppLovinBridge {
    /**
     * Passed, together with noArgs, as the parameter types of every no-argument reflective call
     * here, such as initializeSdk, getAdService and isAdReadyToDisplay.
     */
    private static final Class<?>[] noArgTypes = null;
    private static final Object[] noArgs = null;

    /**
     * Every reflective call in this class goes through here; clazz decides where the method is
     * looked up, and obj is null for static methods such as getInstance and create.
     */
    private static Object invokeMethod(Class<?> clazz, Object obj, String methodName,
            Class<?>[] argTypes, Object[] args) {
        return SdkUtils.invokeMethod(clazz, obj, methodName, argTypes, args);
    }

    /**
     * AppLovinSdkImplクラスのgetInstanceメソッド, AppLovinSdkImplクラスのinitializeSdkメソッド
     * @param activity アクティビティ
     * @param sdkKey SDKキー
     * @param isTestAdsEnabled trueだったらテストリクエスト
     */
    static Object createAndInitSdk(Activity activity, String sdkKey, boolean isTestAdsEnabled) {
        Object sdkImpl = null;
        try {
            //AppLovinSdkSettingsクラスのインスタンスを生成
            Class<?> sdkSettingsClass = Class.forName("com.applovin.sdk.AppLovinSdkSettings");
            // newInstance needs an accessible no-argument constructor; otherwise it throws one of
            // the exceptions caught below, and the method returns null.
            Object sdkSettings = sdkSettingsClass.newInstance();
            // Test ads are only ever switched on, never explicitly off, so with false the settings
            // keep whatever default the constructor gave them.
            if (isTestAdsEnabled) {
                //テストモードの場合
                invokeMethod(sdkSettingsClass, sdkSettings, "setTestAdsEnabled",
                        new Class[] { boolean.class }, new Object[] { isTestAdsEnabled });
            }
            // AppLovinSdkImplクラスのgetInstanceを呼び出す
            Class<?> sdkImplClass = Class.forName("com.applovin.impl.sdk.AppLovinSdkImpl");
            // getInstance is static, hence the null receiver; the lookup must match (String,
            // AppLovinSdkSettings, Context) exactly, and the application context is passed rather
            // than the activity.
            sdkImpl = invokeMethod(sdkImplClass, null, "getInstance",
                    new Class[] { String.class, sdkSettingsClass, Context.class },
                    new Object[] { sdkKey, sdkSettings, activity.getApplicationContext() });
            // AppLovinSdkImplクラスのinitializeSdkメソッドを呼び出す
            invokeMethod(sdkImplClass, sdkImpl, "initializeSdk", noArgTypes, noArgs);
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        } catch (InstantiationException e) {
            ErrorLogger.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            ErrorLogger.error(e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
        // Null here means a class lookup or reflective step failed and was logged; the other
        // methods in this class take this object as their sdkImpl argument.
        return sdkImpl;
    }

    /**
     * 渡されたインスタンスのsetAdDisplayListenerメソッド
     * 動画広告イベントを受け取るクラスをAPPLovinにセットする
     * @param sdk SDKまたはインタースティシャル広告のくらすインスタンス
     * @param adDisplayListener AppLovinDisplayListener
     */
    static void setAdDisplayListener(Object sdk, final JalveVikAppLovin.AppLovinSetAdDisplayListener adDisplayListener) {
        try {
            Class<?> adDisplayListenerInterface = Class.forName("com.applovin.sdk.AppLovinAdDisplayListener");
            // The interface's Class object is the handler's target, so only methods declared by a
            // supertype of java.lang.Class (in practice Object's equals, hashCode and toString)
            // are forwarded to it; the listener callbacks fall through to the name checks in
            // AppLovinDisplayProxy.invoke.
            AppLovinDisplayProxy proxy = new AppLovinDisplayProxy(adDisplayListener, adDisplayListenerInterface);
            Object adDisplayListener_backend = Proxy.newProxyInstance(adDisplayListenerInterface.getClassLoader(),
                    new Class[] { adDisplayListenerInterface }, proxy);
            // The method is looked up on the runtime class of sdk, so the same call works for the
            // SDK instance or an interstitial ad object, provided it has setAdDisplayListener
            // taking the listener interface.
            invokeMethod(sdk.getClass(), sdk, "setAdDisplayListener", new Class[] { adDisplayListenerInterface },
                    new Object[] { adDisplayListener_backend });
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException and ClassNotFoundException are caught here; other
            // runtime exceptions reach the caller.
            ErrorLogger.error(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
    }

    /**
     * SDKのgetAdServiceメソッド、AppLovinAdServiceクラスのloadNextAdForZoneIdメソッド
     * AppLovinAdLoadListenerをセットする
     * @param sdkImpl SDKインスタンス
     * @param zoneId ゾーンID
     * @param loadListener AppLovinAdLoadListener
     */
    static void loadNextAdForZone(Object sdkImpl, String zoneId, JalveVikAppLovin.AppLovinAdLoadListener loadListener) {
        try {
            // loadNextAdForZoneId is looked up on this interface type rather than on the runtime
            // class of the service object returned below.
            Class<?> adServiceImplClass = Class.forName("com.applovin.sdk.AppLovinAdService");
            // getAdService, by contrast, is found on the runtime class of sdkImpl.
            Object appLovinAdServiceImpl = invokeMethod(sdkImpl.getClass(), sdkImpl, "getAdService", noArgTypes, noArgs);
            Class<?> adLoadListenerInterface = Class.forName("com.applovin.sdk.AppLovinAdLoadListener");
            // A new handler and proxy are built on every call, so each load request reports only
            // to the listener passed with it.
            AppLovinAdLoadProxy proxy = new AppLovinAdLoadProxy(loadListener, adLoadListenerInterface);
            Object adLoadListener_backend = Proxy.newProxyInstance(adLoadListenerInterface.getClassLoader(),
                    new Class[] { adLoadListenerInterface }, proxy);
            // The lookup must match (String, AppLovinAdLoadListener); the zone ID comes first,
            // then the proxy.
            invokeMethod(adServiceImplClass, appLovinAdServiceImpl, "loadNextAdForZoneId",
                    new Class[] { String.class, adLoadListenerInterface },
                    new Object[] { zoneId, adLoadListener_backend });
        } catch (IllegalArgumentException e) {
            ErrorLogger.error(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
    }

    /**
     * 渡されたインスタンスのpreloadメソッド
     * @param sdkImpl SDKインスタンス
     * @param loadListener AppLovinAdLoadListener
     */
    static void preloadAd(Object sdkImpl, final JalveVikAppLovin.AppLovinAdLoadListener loadListener) {
        try {
            Class<?> adLoadListenerInterface = Class.forName("com.applovin.sdk.AppLovinAdLoadListener");
            AppLovinAdLoadProxy proxy = new AppLovinAdLoadProxy(loadListener, adLoadListenerInterface);
            Object adLoadListener_backend = Proxy.newProxyInstance(adLoadListenerInterface.getClassLoader(),
                    new Class[] { adLoadListenerInterface }, proxy);

            // preloadメソッドを呼び出す
            invokeMethod(sdkImpl.getClass(), sdkImpl, "preload",
                    new Class[] { adLoadListenerInterface }, new Object[] { adLoadListener_backend });
        } catch (IllegalArgumentException e) {
            ErrorLogger.error(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
    }

    /**
     * AppLovinInterstitialAdクラスのcreateメソッドを呼び出し、AppLovinインタースティシャル広告のインスタンスを生成する
     * @param context コンテキスト
     * @param sdkImpl SDKのインスタンス
     */
    static Object createInterstitialAd(Context context, Object sdkImpl) {
        Object interstitialAd = null;
        try {
            // The parameter is typed as the AppLovinSdk interface so the static
            // create(AppLovinSdk, Context) is matched even though sdkImpl's runtime class is the
            // implementation class.
            Class<?> sdkInterface = Class.forName("com.applovin.sdk.AppLovinSdk");
            Class<?> appLovinAdInterfaceClass = Class.forName("com.applovin.adview.AppLovinInterstitialAd");
            interstitialAd = invokeMethod(appLovinAdInterfaceClass, null, "create",
                    new Class[] { sdkInterface, Context.class }, new Object[] { sdkImpl, context });
        } catch (IllegalArgumentException e) {
            ErrorLogger.error(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
        // Null if a class lookup failed; otherwise whatever create returned.
        return interstitialAd;
    }

    /**
     * AppLovinIncentivizedInterstitialクラスのcreateメソッドを呼び出し、AppLovinリワード広告のインスタンスを生成する
     * @param zoneId ゾーンID
     * @param sdkImpl SDKのインスタンス
     */
    static Object createIncentivizedAd(String zoneId, Object sdkImpl) {
        Object incentivizedAd = null;
        try {
            Class<?> sdkInterface = Class.forName("com.applovin.sdk.AppLovinSdk");
            Class<?> appLovinIncentivizedAdInterfaceClass = Class.forName("com.applovin.adview.AppLovinIncentivizedInterstitial");
            // Argument order differs from the interstitial factory: zone ID first, then the SDK
            // instance, and no Context is needed.
            incentivizedAd = invokeMethod(appLovinIncentivizedAdInterfaceClass, null, "create",
                    new Class[] { String.class, sdkInterface }, new Object[] { zoneId, sdkImpl });
        } catch (IllegalArgumentException e) {
            ErrorLogger.error(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
        return incentivizedAd;
    }

    /**
     * インタースティシャル広告のshowAndRenderメソッドを呼び出し、AppLovinインタースティシャル広告を表示する
     * @param interstitialAd インタースティシャル広告のインスタンス
     * @param appLovinAd AppLovinAdクラスのインスタンス
     */
    static void showAndRenderAd(Object interstitialAd, Object appLovinAd) {
        try {
            Class<?> appLovinAdClass = Class.forName("com.applovin.sdk.AppLovinAd");
            // showAndRender is matched by its declared AppLovinAd parameter; the value passed must
            // be an instance of that type for the invocation to go through.
            invokeMethod(interstitialAd.getClass(), interstitialAd, "showAndRender", new Class[] { appLovinAdClass }, new Object[] { appLovinAd });
        } catch (IllegalArgumentException e) {
            ErrorLogger.error(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
    }

    /**
     * リワード広告のshowメソッドを呼び出し、AppLovinリワード広告を表示する
     * @param context コンテキスト
     * @param incentivizedAd リワード広告のインスタンス
     * @param rewardListener リワードリスナ
     * @param adDisplayListener 表示リスナ
     */
    static void showRewardedAd(Context context, Object incentivizedAd,
            JalveVikAppLovin.AppLovinRewardListener rewardListener,
            JalveVikAppLovin.AppLovinSetAdDisplayListener adDisplayListener) {
        try {
            Class<?> rewardListenerInterface = Class.forName("com.applovin.sdk.AppLovinAdRewardListener");
            // Two proxies are built: this one receives the reward validation callbacks, and the
            // one below receives adDisplayed and adHidden.
            AppLovinRewardProxy proxy = new AppLovinRewardProxy(rewardListener, rewardListenerInterface);
            Object rewardListener_backend = Proxy.newProxyInstance(rewardListenerInterface.getClassLoader(),
                    new Class[] { rewardListenerInterface }, proxy);
            // This interface is loaded only to complete the four-parameter show signature; null is
            // passed in its slot, so no playback events are received.
            Class<?> videoPlaybackListenerInterface = Class.forName("com.applovin.sdk.AppLovinAdVideoPlaybackListener");
            Class<?> adDisplayListenerInterface = Class.forName("com.applovin.sdk.AppLovinAdDisplayListener");
            AppLovinDisplayProxy displayProxy = new AppLovinDisplayProxy(adDisplayListener, adDisplayListenerInterface);
            Object adDisplayListener_backend = Proxy.newProxyInstance(adDisplayListenerInterface.getClassLoader(),
                    new Class[] { adDisplayListenerInterface }, displayProxy);
            // リワード広告のshowメソッドを呼び出す
            invokeMethod(incentivizedAd.getClass(), incentivizedAd, "show",
                    new Class[] { Context.class, rewardListenerInterface, videoPlaybackListenerInterface, adDisplayListenerInterface },
                    new Object[] { context, rewardListener_backend, null, adDisplayListener_backend });
        } catch (IllegalArgumentException e) {
            ErrorLogger.error(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
    }

    /**
     * 広告インスタンスのisAdReadyToDisplayメソッドを呼び出す AppLovinの広告が表示可能であればtrueが返る
     * @param instance AppLovinの広告のインスタンス
     */
    static boolean isAdReady(Object instance) {
        // The SDK's result is cast to Boolean and unboxed.
        return (Boolean) invokeMethod(instance.getClass(), instance, "isAdReadyToDisplay", noArgTypes, noArgs);
    }

    /**
     * AppLovinSdkクラスがロードできるかを確認し、できればtrueを返す
     */
    static boolean isSdkAvailable() {
        try {
            // The class is loaded but no instance is made; the exception is dropped without
            // logging, unlike elsewhere in this class.
            Class.forName("com.applovin.sdk.AppLovinSdk");
            return true;
        } catch (ClassNotFoundException e) {
        }
        return false;
    }

    public static String getZoneId(Object instance) {
        // Whatever getZoneId returns is turned into a String with toString.
        return invokeMethod(instance.getClass(), instance, "getZoneId", noArgTypes, noArgs).toString();
    }

	/*
	* バージョン取得
	*/
	static String getSdkVersion() {
		String version = null;
		try {
			Class<?> sdkObj = Class.forName("com.applovin.sdk.AppLovinSdk");
			// getField finds public fields only, inherited ones included; VERSION is read as a
			// static field, so the Class object passed to field.get as receiver is ignored.
			Field field = sdkObj.getField("VERSION");
			field.setAccessible(true);
			version = (String)field.get(sdkObj);
		} catch (ClassNotFoundException e) {
			ErrorLogger.error(e.getMessage(), e);
		} catch (SecurityException e) {
			ErrorLogger.error(e.getMessage(), e);
		} catch (NoSuchFieldException e) {
			ErrorLogger.error(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			ErrorLogger.error(e.getMessage(), e);
		}
		// Stays null if the class or field is missing or unreadable.
		return version;
	}

    /**
     * リワードリスナを受け取るハンドラクラス
     *
     */
    private static class AppLovinRewardProxy implements InvocationHandler {
        private JalveVikAppLovin.AppLovinRewardListener listener;
        /**
         * Always the listener interface's Class object in this file, so invoke forwards only
         * Object's methods to it.
         */
        private Object target;
        /**
         * コンストラクタ
         * @param listener リワードリスナ
         * @param target 宣言クラスが合致するメソッドの委譲先
         */
        AppLovinRewardProxy(JalveVikAppLovin.AppLovinRewardListener listener, Object target) {
            this.listener = listener;
            this.target = target;
        }

        /**
         * AppLovinrewardListenerに報酬が検証されたことを伝えるメソッドを呼び出す
         * @param response 報酬の情報を持つオブジェクト
         */
        private void notifyUserRewardVerified(Object response) {
            // A null listener turns every notify method here into a no-op.
            if (listener != null) listener.userRewardVerified(response);
        }

        /**
         * AppLovinrewardListenerに許可された回数を超えたことを伝えるメソッドを呼び出す
         * @param response 報酬の情報を持つオブジェクト
         */
        private void notifyUserOverQuota(Object response) {
            if (listener != null) listener.userOverQuota(response);
        }

        /**
         * AppLovinrewardListenerに有効な報酬ではないことを伝えるメソッドを呼び出す
         * @param response 報酬の情報を持つオブジェクト
         */
        private void notifyUserRewardRejected(Object response) {
            if (listener != null) listener.userRewardRejected(response);
        }

        /**
         * AppLovinrewardListenerに失敗した情報を伝えるメソッドを呼び出す
         * @param response 報酬の情報を持つオブジェクト
         * @param errorCode エラーコード
         */
        private void notifyValidationRequestFailed(Object response, int errorCode) {
            if (listener != null) listener.validationRequestFailed(response, errorCode);
        }

        /**
         * AppLovinrewardListenerにユーザーが広告の視聴を断ったことを伝えるメソッドを呼び出す
         * @param response 報酬の情報を持つオブジェクト
         */
        private void notifyUserDeclinedToViewAd(Object response) {
            if (listener != null) listener.userDeclinedToViewAd(response);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result = null;
            // Proxy calls of equals, hashCode or toString are declared by Object, which Class is
            // assignable to, so they run against target; this keeps the proxy's hashCode and
            // toString from returning null.
            if (target != null && method.getDeclaringClass().isAssignableFrom(target.getClass())) {
                result = method.invoke(target, args);
            } else {
                String name = method.getName();
                if ("userRewardVerified".equals(name)) {
                    Object response = null;
                    // Each callback is dropped when its first argument is missing or null, so the
                    // listener never receives a null response.
                    if (args != null && args.length > 0 && args[0] != null) response = args[0];
                    if (response != null) notifyUserRewardVerified(response);
                } else if ("userOverQuota".equals(name)) {
                    Object response = null;
                    if (args != null && args.length > 0 && args[0] != null) response = args[0];
                    if (response != null) notifyUserOverQuota(response);
                } else if ("userRewardRejected".equals(name)) {
                    Object response = null;
                    if (args != null && args.length > 0 && args[0] != null) response = args[0];
                    if (response != null) notifyUserRewardRejected(response);
                } else if ("validationRequestFailed".equals(name)) {
                    Object response = null;
                    int errorCode = 0;
                    // errorCode is read from args[1] only when a response is present; otherwise it
                    // stays 0 and the call is dropped anyway.
                    if (args != null && args.length > 0 && args[0] != null) {
                        response = args[0];
                        errorCode = (Integer) args[1];
                    }
                    if (response != null) notifyValidationRequestFailed(response, errorCode);
                } else if ("userDeclinedToViewAd".equals(name)) {
                    Object response = null;
                    if (args != null && args.length > 0 && args[0] != null) response = args[0];
                    if (response != null) notifyUserDeclinedToViewAd(response);
                }
            }
            // Non-null only when the call was forwarded to target.
            return result;
        }
    }

    /**
     * 広告の表示、非表示を受け取るハンドラクラス
     *
     */
    private static class AppLovinDisplayProxy implements InvocationHandler {
        private JalveVikAppLovin.AppLovinSetAdDisplayListener listener;
        private Object target;
        /**
         * コンストラクタ
         * @param listener 表示リスナ
         * @param target 宣言クラスが合致するメソッドの委譲先
         */
        AppLovinDisplayProxy(JalveVikAppLovin.AppLovinSetAdDisplayListener listener, Object target) {
            this.listener = listener;
            this.target = target;
        }

        /**
         * AppLovinDisplayListenerに広告が表示されたことを伝えるメソッドを呼び出す
         * @param ad 広告のインスタンス
         */
        private void notifyAdDisplayed(Object ad) {
            if (listener != null) listener.adDisplayed(ad);
        }

        /**
         * AppLovinDisplayListenerに広告が非表示されたことを伝えるメソッドを呼び出す
         * @param ad 広告のインスタンス
         */
        private void notifyAdHidden(Object ad) {
            if (listener != null) listener.adHidden(ad);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result = null;
            // Same forwarding rule as in AppLovinRewardProxy: Object's methods go to target,
            // listener callbacks go by name.
            if (target != null && method.getDeclaringClass().isAssignableFrom(target.getClass())) {
                result = method.invoke(target, args);
            } else {
                String name = method.getName();
                if ("adDisplayed".equals(name)) {
                    Object ad = null;
                    if (args != null && args.length > 0 && args[0] != null) ad = args[0];
                    // Unlike the reward handler, display callbacks are sent even when the ad
                    // argument is absent, so adDisplayed and adHidden may receive null.
                    notifyAdDisplayed(ad);
                } else if ("adHidden".equals(name)) {
                    Object ad = null;
                    if (args != null && args.length > 0 && args[0] != null) ad = args[0];
                    notifyAdHidden(ad);
                }
            }
            return result;
        }
    }

    /**
     * 広告のロードを受け取るハンドラクラス
     *
     */
    private static class AppLovinAdLoadProxy implements InvocationHandler {
        private JalveVikAppLovin.AppLovinAdLoadListener listener;
        private Object target;
        /**
         * コンストラクタ
         * @param listener ローダーリスナ
         * @param target 宣言クラスが合致するメソッドの委譲先
         */
        AppLovinAdLoadProxy(JalveVikAppLovin.AppLovinAdLoadListener listener, Object target) {
            this.listener = listener;
            this.target = target;
        }

        /**
         * AppLovinAdLoadListenerに広告のロードが完了した事を伝えるメソッドを呼び出す
         * @param ad 広告のインスタンス
         */
        private void notifyAdReceived(Object ad) {
            if (listener != null) listener.adReceived(ad);
        }

        /**
         * AppLovinAdLoadListenerに広告のロードに失敗した事を伝えるメソッドを呼び出す
         * @param code エラーコード
         */
        private void notifyFailedToReceiveAd(int code) {
            if (listener != null) listener.failedToReceiveAd(code);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result = null;
            if (target != null && method.getDeclaringClass().isAssignableFrom(target.getClass())) {
                // Same forwarding rule as the other two handlers.
                result = method.invoke(target, args);
            } else {
                String name = method.getName();
                if ("adReceived".equals(name)) {
                    Object ad = null;
                    if (args != null && args.length > 0 && args[0] != null) ad = args[0];
                    // adReceived is called even when the ad argument is missing, passing null.
                    notifyAdReceived(ad);
                } else if ("failedToReceiveAd".equals(name)) {
                    int code = 0;
                    // A missing or non-Integer code is reported as 0, which cannot be told apart
                    // from a real code of 0.
                    if (args != null && args.length > 0 && args[0] != null && args[0] instanceof Integer) code = (Integer) args[0];
                    notifyFailedToReceiveAd(code);
                }
            }
            return result;
        }
    }
}
