/*
 * Drives the AdColony SDK wholly through reflection, so nothing here links against its classes at
 * compile time and each class is resolved by name when a method runs. isAdColonyAvailable checks
 * that both the SDK facade and a bridge class in this package can be loaded. The other static
 * methods route their calls through SdkUtils to one of three targets: the AdColony facade class,
 * an interstitial or zone object, or that bridge class. Callbacks come back through dynamic
 * proxies. RewardProxyHandler reduces an AdColony reward to a success flag, and
 * InterstitialProxyHandler forwards listener calls by method name to a
 * JalveVikAdColony.InterstitialListener.
 */
package jp.jalvevik.sdk;

import android.app.Activity;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import jp.jalvevik.sdk.internal.util.ErrorLogger;

class AdColonyReflector {
  /**
   * Null arrays are passed as both the parameter types and the arguments of every no-argument
   * reflective call in this class.
   */
  private static final Class<?>[] noClasses = null;
  private static final Object[] noArgs = null;

  private static Object invokeOn(Class<?> on, Object onObject, String method, Class<?>[] parameterTypes, Object[] args) {
    return SdkUtils.invokeMethod(on, onObject, method, parameterTypes, args);
  }

  private static Object invokeReflect(String onClass, Object onObject, String method, Class<?>[] parameterTypes, Object[] args) {
    return SdkUtils.invokeMethodByName(onClass, onObject, method, parameterTypes, args);
  }

  /**
   * Every call made through this helper targets the AdColony facade class with a null receiver, as
   * static methods need.
   */
  private static Object invokeAdColony(String method, Class<?>[] parameterTypes, Object[] args) {
    return invokeReflect("com.adcolony.sdk.AdColony", null, method, parameterTypes, args);
  }

  private static boolean isInstanceOf(Class<?> classType, Object obj) {
    return (obj != null  && classType.isInstance(obj));
  }

  /**
   * Returns false instead of throwing when either the SDK facade or the bridge class used by
   * requestInterstitial cannot be loaded.
   */
  static boolean isAdColonyAvailable() {
    try {
      Class.forName("com.adcolony.sdk.AdColony");
      Class.forName("jp.jalvevik.sdk.AdColonySDK.AdColonyReflect");
    } catch (ClassNotFoundException e) {
      return false;
    }

    return true;
  }

  static void configure(Activity activity, String appId, String[] allZoneIds) {
    // The zone id array sits as one element of the argument array, so reflection passes it as the
    // single String[] parameter rather than spreading it.
    invokeAdColony("configure", new Class[] {Activity.class, String.class, String[].class}, new Object[] {activity, appId, allZoneIds});
  }

  static boolean setTestMode(boolean enabled) {
    Object appOptions = null;

    try {
      // Builds fresh options through the public no-argument constructor each time, so earlier
      // option settings are not carried over.
      Class<?> aop = Class.forName("com.adcolony.sdk.AdColonyAppOptions");
      Constructor<?> c = aop.getConstructor();

      // The value returned by setTestModeEnabled, not the newly constructed instance, becomes the
      // options object that is applied; Boolean.TYPE matches the primitive boolean parameter.
      appOptions = invokeOn(aop, c.newInstance(), "setTestModeEnabled", new Class[] {Boolean.TYPE}, new Object[] {enabled});
    } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException | InstantiationException e) {
    }

    // The parameter type is taken from the runtime class of the options object, and the result is
    // cast from the reflective return to boolean.
    return (boolean)invokeAdColony("setAppOptions", new Class[] {appOptions.getClass()}, new Object[] {appOptions});
  }

  static void setRewardListener(JalveVikAdColony.RewardListener listener) {
    try {
      Class<?> rewardListenerClass = Class.forName("com.adcolony.sdk.AdColonyRewardListener");
      RewardProxyHandler rewardProxyHandler = new RewardProxyHandler(listener);
      // The proxy implements AdColonyRewardListener and is defined in that interface's own class
      // loader; if the interface is missing, the error is logged and no listener is set.
      Object rewardListenerObject = Proxy.newProxyInstance(rewardListenerClass.getClassLoader(), new Class[]{rewardListenerClass}, rewardProxyHandler);

      invokeAdColony("setRewardListener", new Class[] {rewardListenerClass}, new Object[] {rewardListenerObject});
    } catch (ClassNotFoundException e) {
      ErrorLogger.error(e.getMessage(), e);
    }
  }

  /**
   * The handler does not check the method name, so the reward is built and dispatched after the
   * check whichever proxied method was called.
   */
  private static class RewardProxyHandler implements InvocationHandler {
    private JalveVikAdColony.RewardListener rewardListener;

    RewardProxyHandler(JalveVikAdColony.RewardListener listener) {
      this.rewardListener = listener;
    }

    private void dispatchReward(JalveVikAdColony.NoahAdColonyReward reward) {
      if (rewardListener != null) {
        rewardListener.onReward(reward);
      }
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
      boolean success = false;

      try {
        Class<?> reward = Class.forName("com.adcolony.sdk.AdColonyReward");

        // Example: a first argument that is an AdColonyReward whose success() yields Boolean.TRUE
        // sends NoahAdColonyReward(true); a null, missing or foreign first argument leaves success
        // false.
        if (args != null && args.length > 0 && isInstanceOf(reward, args[0])) {
          Object obj = invokeOn(reward, args[0], "success", noClasses, noArgs);

          if (obj != null && obj instanceof Boolean) {
            success = (boolean)obj;
          }
        }
      } catch (ClassNotFoundException e) {
        ErrorLogger.error(e.getMessage(), e);
      }

      dispatchReward(new JalveVikAdColony.NoahAdColonyReward(success));

      return null;
    }
  }

  static void requestInterstitial(String manifestZoneId, JalveVikAdColony.InterstitialListener listener) {
    InterstitialProxyHandler proxyHandler = new InterstitialProxyHandler(listener);
    // Unlike the reward path, this proxy implements this package's own listener interface; the
    // bridge class's requestInterstitial receives it typed as Object.
    Object interstitialListenerObject = Proxy.newProxyInstance(JalveVikAdColony.InterstitialListener.class.getClassLoader(), new Class[]{JalveVikAdColony.InterstitialListener.class}, proxyHandler);

    invokeReflect("jp.jalvevik.sdk.AdColonySDK.AdColonyReflect", null, "requestInterstitial", new Class[] {String.class, Object.class}, new Object[] {manifestZoneId, interstitialListenerObject});
  }

  /**
   * The cast requires the reflective call to return a Boolean.
   */
  static boolean isExpired(Object interstitial) {
    return (boolean)invokeReflect("com.adcolony.sdk.AdColonyInterstitial", interstitial, "isExpired", noClasses, noArgs);
  }

  static void showInterstitial(Object interstitial) {
    invokeReflect("com.adcolony.sdk.AdColonyInterstitial", interstitial, "show", noClasses, noArgs);
  }

  /**
   * The five listener method names route to the matching dispatch with the first argument; any
   * other name is ignored and returns null. Each dispatch does nothing when no listener was given.
   */
  private static class InterstitialProxyHandler implements InvocationHandler {
    private JalveVikAdColony.InterstitialListener interstitialListener;

    InterstitialProxyHandler(JalveVikAdColony.InterstitialListener listener) {
      this.interstitialListener = listener;
    }

    private void dispatchRequestFilled(Object interstitial) {
      if (interstitialListener != null) {
        interstitialListener.onRequestFilled(interstitial);
      }
    }

    private void dispatchRequestNotFilled(Object interstitial) {
      if (interstitialListener != null) {
        interstitialListener.onRequestNotFilled(interstitial);
      }
    }

    private void dispatchOpened(Object interstitial) {
      if (interstitialListener != null) {
        interstitialListener.onOpened(interstitial);
      }
    }

    private void dispatchClosed(Object interstitial) {
      if (interstitialListener != null) {
        interstitialListener.onClosed(interstitial);
      }
    }

    private void dispatchExpiring(Object interstitial) {
      if (interstitialListener != null) {
        interstitialListener.onExpiring(interstitial);
      }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      switch (method.getName()) {
        case "onRequestFilled":
          dispatchRequestFilled(args[0]);
          break;
        case "onRequestNotFilled":
          dispatchRequestNotFilled(args[0]);
          break;
        case "onOpened":
          dispatchOpened(args[0]);
          break;
        case "onClosed":
          dispatchClosed(args[0]);
          break;
        case "onExpiring":
          dispatchExpiring(args[0]);
          break;
      }

      return null;
    }
  }

  public static String getInterstitialZoneId(Object interstitial){
    return invokeReflect("com.adcolony.sdk.AdColonyInterstitial", interstitial, "getZoneID", noClasses, noArgs).toString();
  }

  public static String getZoneId(Object zone){
    return invokeReflect("com.adcolony.sdk.AdColonyZone", zone, "getZoneID", noClasses, noArgs).toString();
  }

  /**
   * Returns the AdColony internal ID
   *
   * @return AdColony ID
   */
  static String getAdColonyInternalId() {
    String adColonyId = null;

    // Opens a non-public constructor and method by name with setAccessible and casts the result to
    // String; any reflective failure is logged and null is returned.
    try {
      Class<?> aop = Class.forName("com.adcolony.sdk.n");
      Constructor<?> c = aop.getDeclaredConstructor();
      c.setAccessible(true);
      Object o = c.newInstance();
      Method m = aop.getDeclaredMethod("C");
      m.setAccessible(true);
      adColonyId = (String)m.invoke(o);
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException e) {
      ErrorLogger.error(e.getMessage(), e);
    }

    return adColonyId;
  }
}
