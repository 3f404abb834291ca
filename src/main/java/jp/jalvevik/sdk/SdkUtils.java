/*
 * Shared helpers for the package: percent-encoding for request parameters, reflective method calls
 * that log failures and return null, and zone-data lookup through the data manager singleton.
 */
package jp.jalvevik.sdk;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

import jp.jalvevik.sdk.internal.util.ErrorLogger;

class SdkUtils {

    /**
     * URLEncoder turns spaces into "+", which is swapped for %20. A literal plus is already %2B,
     * so "a b+c" becomes "a%20b%2Bc".
     */
    static String urlEncode(String toEncode) throws UnsupportedEncodingException {
        final String encodeResult = URLEncoder.encode(toEncode, "UTF-8");
        if (encodeResult.contains("+")) {
            return encodeResult.replaceAll("\\+", "%20");
        } else {
            return encodeResult;
        }
    }

    static Object invokeMethod(
        Class<?> classType,
        Object object,
        String methodName,
        Class<?>[] methodArgTypes,
        Object[] methodArgValues
    ) {
        Object result = null;

        try {
            // getMethod finds only public methods, including inherited ones. Null argument types
            // select a no-argument method.
            Method m = classType.getMethod(methodName, methodArgTypes);
            result = m.invoke(object, methodArgValues);
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchMethodException | InvocationTargetException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
        // Null both on failure and for void or null-returning methods, so callers cannot tell
        // these cases apart from the result.
        return result;
    }

    static Object invokeMethodByName(
        String className,
        Object object,
        String methodName,
        Class<?>[] methodArgTypes,
        Object[] methodArgValues
    ) {
        Object result = null;
        try {
            result = invokeMethod(Class.forName(className), object, methodName, methodArgTypes, methodArgValues);
        } catch (ClassNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
        }
        return result;
    }

    static JalveVikData getAdData(String id, JalveVikDataManager.ZoneIdMethodType methodType) {
        return JalveVikDataManager.getInstance().getDataFromZoneId(id, methodType);
    }
}
