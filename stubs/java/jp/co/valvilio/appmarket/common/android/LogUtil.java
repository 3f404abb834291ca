/* Stand-in for the app market's billing library (a billing service, not rebuilt here). Logs through android.util.Log. */
package jp.co.valvilio.appmarket.common.android;

import android.util.Log;

import java.util.Arrays;

public final class LogUtil {

    private static final String TAG = "AppMarket";

    private LogUtil() {
    }

    private static String tag(Object source) {
        return TAG + "/" + source.getClass().getSimpleName();
    }

    public static void i(Object source, String message) {
        Log.i(tag(source), message);
    }

    public static void d(Object source, String message) {
        Log.d(tag(source), message);
    }

    public static void w(Object source, String message) {
        Log.w(tag(source), message);
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /** A value for the log: null as "null", long text cut to its first 32 characters. */
    public static String extract(String value) {
        return value == null || value.length() <= 32 ? String.valueOf(value) : value.substring(0, 32) + "...";
    }

    public static String extract(String[] values) {
        return Arrays.toString(values);
    }
}
