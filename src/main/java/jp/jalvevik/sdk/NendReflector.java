/*
 * Drives the video ad SDK under net.nend.android only through class and method names.
 * createRewardAd and createInterstitialAd construct an ad object, start loading it, and register a
 * dynamic Proxy implementing the SDK's listener interface. Each proxy handler takes the ad object
 * from a callback's first argument and finds its NendWrapperObj and zone data. It then forwards
 * the callback, by method name, to the JalveVik listener. The other static methods call loadAd,
 * showAd and isLoaded on an ad object by name, or probe the SDK's presence and version.
 */
package jp.jalvevik.sdk;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.jalvevik.sdk.internal.util.ErrorLogger;

/**
 * Nend SDKがあるかないかのリフレクションアクセス用クラス Class.forNameを使うことでクラスがなくてもコンパイルが通る
 *
 */
class NendReflector {
    /**
     * Receives every call made on the reward listener proxy. When the listener is null, matched
     * callbacks are dropped.
     */
    private static class RewardProxyHandler implements InvocationHandler {
        private JalveVikNend.NendAdsRewardListener listener;

        RewardProxyHandler(JalveVikNend.NendAdsRewardListener listener) {
            this.listener = listener;
        }

        private void notifyLoaded(JalveVikData data) {
            if (listener != null) {
                listener.onLoaded(data);
            }
        }

        private void notifyRewarded(JalveVikData data) {
            if (listener != null) {
                listener.onRewarded(data);
            }
        }

        private void notifyShown(JalveVikData data) {
            if (listener != null) {
                listener.onShown(data);
            }
        }

        private void notifyClosed(JalveVikData data, NendWrapperObj wrapper) {
            if (listener != null) {
                listener.onClosed(data, wrapper);
            }
        }

        private void notifyFailedToLoad(JalveVikData data, int errorCode) {
            if (listener != null) {
                listener.onFailedToLoad(data, errorCode);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            // The SDK passes the ad object first. Calls whose first argument maps to no wrapper
            // produce no callback at all.
            Object obj = (args != null && args.length > 0 && args[0] != null ? args[0] : null);
            NendWrapperObj wrapper = JalveVikNend.findWrapper(obj);
            if (wrapper != null) {
                // Zone data is looked up for each event, so it reflects the data manager's state
                // at that moment.
                JalveVikData data = SdkUtils.getAdData(wrapper.zoneId, JalveVikDataManager.ZoneIdMethodType.NEND);
                switch (methodName) {
                    case "onLoaded":
                        notifyLoaded(data);
                        break;
                    case "onRewarded":
                        notifyRewarded(data);
                        break;
                    case "onShown":
                        notifyShown(data);
                        break;
                    case "onClosed":
                        notifyClosed(data, wrapper);
                        break;
                    case "onFailedToLoad":
                        // The second argument is the SDK's error code, unboxed from an Integer; a
                        // null code is reported as 0.
                        notifyFailedToLoad(
                            data,
                            (args != null && args.length > 0 && args[1] != null ? (int) args[1] : 0)
                        );
                        break;
                }
            }
            // The proxy returns null for every method, including names the switch does not handle.
            return null;
        }
    }

    /**
     * Same dispatch as RewardProxyHandler for the interstitial listener. This switch has no
     * onRewarded case, so such a call is ignored.
     */
    private static class InterstitialProxyHandler implements InvocationHandler {
        private JalveVikNend.NendAdsInterstitialListener listener;

        InterstitialProxyHandler(JalveVikNend.NendAdsInterstitialListener listener) {
            this.listener = listener;
        }

        private void notifyLoaded(JalveVikData data) {
            if (listener != null) {
                listener.onLoaded(data);
            }
        }

        private void notifyShown(JalveVikData data) {
            if (listener != null) {
                listener.onShown(data);
            }
        }

        private void notifyClosed(JalveVikData data, NendWrapperObj wrapper) {
            if (listener != null) {
                listener.onClosed(data, wrapper);
            }
        }

        private void notifyFailedToLoad(JalveVikData data, int errorCode) {
            if (listener != null) {
                listener.onFailedToLoad(data, errorCode);
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            Object obj = (args != null && args.length > 0 && args[0] != null ? args[0] : null);
            NendWrapperObj wrapper = JalveVikNend.findWrapper(obj);
            if (wrapper != null) {
                JalveVikData data =
                    SdkUtils.getAdData(wrapper.zoneId, JalveVikDataManager.ZoneIdMethodType.NEND);
                switch (methodName) {
                    case "onLoaded":
                        notifyLoaded(data);
                        break;
                    case "onShown":
                        notifyShown(data);
                        break;
                    case "onClosed":
                        notifyClosed(data, wrapper);
                        break;
                    case "onFailedToLoad":
                        notifyFailedToLoad(data, (args != null && args.length > 0 && args[1] != null ? (int) args[1] : 0));
                        break;
                }
            }
            return null;
        }
    }

    /**
     * 新規AdNendインスタンスおよびProxyハンドラの作成 SDK未導入ならnullが返る
     *
     * @param context    Context
     * @param spotId     AdNendのspotId
     * @param mediaId    AdNendのmediaId
     * @param myListener NendAdsRewardListener
     * @return AdNendのインスタンスを返す
     */
    static Object createRewardAd(Context context, int spotId, String mediaId,
        JalveVikNend.NendAdsRewardListener myListener) {
        Object mNend = null;
        try {
            // 　nendのSDKクラスを取得する
            final Class<?> classNendAd = Class.forName("net.nend.android.NendAdRewardedVideo");

            // 動画リワード広告インスタンスの作成＆ロード
            // コンストラクタのためinvokeMethodは使わない
            final Constructor<?> constructor = classNendAd.getConstructor(Context.class, int.class, String.class);
            // The arguments must match the (Context, int, String) constructor looked up above.
            // spotId is boxed here and unboxed by reflection.
            mNend = constructor.newInstance(context, spotId, mediaId);
            // invokeMethod logs and swallows its own reflection failures. A failed load or
            // listener registration therefore never reaches the catch below, and the instance is
            // still returned.
            SdkUtils.invokeMethod(mNend.getClass(), mNend, "loadAd", null, null);

            // Proxyインスタンス作成しListener登録
            final Class<?> rewardListener = Class.forName("net.nend.android.NendAdRewardedListener");
            final RewardProxyHandler proxyHandler = new RewardProxyHandler(myListener);
            // The class loader comes from the listener interface, so the proxy type is visible to
            // the SDK that calls it.
            final Object listenerProxyInstance =
                Proxy.newProxyInstance(rewardListener.getClassLoader(), new Class[]{rewardListener}, proxyHandler);
            SdkUtils.invokeMethod(
                mNend.getClass(),
                mNend,
                "setAdListener",
                new Class[]{rewardListener},
                new Object[]{listenerProxyInstance}
            );

        } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InstantiationException
            | ClassNotFoundException | InvocationTargetException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
        // Null when the SDK class is missing or construction fails. Callers must check for null
        // before passing the result to loadAd, showAd or isLoaded, which call getClass on it.
        return mNend;
    }

    /**
     * Interstitial counterpart of createRewardAd, using the SDK's interstitial video class and
     * video listener interface. It returns null under the same conditions.
     */
    static Object createInterstitialAd(Context context, int spotId, String mediaId,
        JalveVikNend.NendAdsInterstitialListener myListener) {
        Object mNend = null;
        try {
            // 　nendのSDKクラスを取得する
            final Class<?> classNendAd = Class.forName("net.nend.android.NendAdInterstitialVideo");

            // 動画インタースティシャル広告インスタンスの作成＆ロード
            // コンストラクタのためinvokeMethodは使わない
            final Constructor<?> constructor = classNendAd.getConstructor(Context.class, int.class, String.class);
            mNend = constructor.newInstance(context, spotId, mediaId);
            SdkUtils.invokeMethod(mNend.getClass(), mNend, "loadAd", null, null);

            // Proxyインスタンス作成しListener登録
            final Class<?> videoListener = Class.forName("net.nend.android.NendAdVideoListener");
            final InterstitialProxyHandler proxyHandler = new InterstitialProxyHandler(myListener);
            final Object listenerProxyInstance =
                Proxy.newProxyInstance(videoListener.getClassLoader(), new Class[]{videoListener}, proxyHandler);
            SdkUtils.invokeMethod(
                mNend.getClass(),
                mNend,
                "setAdListener",
                new Class[]{videoListener},
                new Object[]{listenerProxyInstance}
            );

        } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InstantiationException
            | ClassNotFoundException | InvocationTargetException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
        return mNend;
    }

    /**
     * Starts another load on an instance from one of the create methods; inst must be non-null.
     */
    static void loadAd(Object inst) {
        try {
            SdkUtils.invokeMethod(inst.getClass(), inst, "loadAd", null, null);
        } catch (IllegalArgumentException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
    }

    /**
     * Calls showAd(Activity) on the instance, so the ad displays over the given activity.
     */
    static void showAd(Activity activity, Object inst) {
        try {
            SdkUtils.invokeMethod(inst.getClass(), inst, "showAd", new Class[]{Activity.class},
                new Object[]{activity});
        } catch (IllegalArgumentException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
    }

    /**
     * True only when the SDK returns a Boolean true. A missing method, a failure, or a non-Boolean
     * result all give false.
     */
    static boolean isLoaded(Object inst) {
        try {
            Object result = SdkUtils.invokeMethod(inst.getClass(), inst, "isLoaded", null, null);
            if (isInstanceOf(Boolean.class, result)) {
                return ((Boolean) result).booleanValue();
            }
        } catch (IllegalArgumentException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Only the reward video class is probed; the interstitial class is not checked.
     */
    static boolean isNendAvailable() {
        boolean res = true;
        try {
            Class.forName("net.nend.android.NendAdRewardedVideo");
        } catch (ClassNotFoundException e) {
            res = false;
        }
        return res;
    }

    /**
     * Reads the SDK's public static VERSION_NAME. For a static field, the argument to get is
     * ignored. Null is returned when the class or field is absent.
     */
    static String getVersionName() {
        String versionName = null;
        try {
            final Class<?> nendBuildConfig = Class.forName("net.nend.android.BuildConfig");
            Field field = nendBuildConfig.getField("VERSION_NAME");
            field.setAccessible(true);
            versionName = (String) field.get(nendBuildConfig);
        } catch (ClassNotFoundException | SecurityException | IllegalAccessException | NoSuchFieldException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
        return versionName;
    }

    /**
     * False for null; otherwise the same test as instanceof against classType.
     */
    private static boolean isInstanceOf(Class<?> classType, Object target) {
        return (target != null) && classType.isInstance(target);
    }

}
