/* Stand-in for the app market's billing library (a billing service, not rebuilt here). */
package jp.co.valvilio.appmarket.common.android;

public final class TimeUtil {

    private TimeUtil() {
    }

    /** Wall-clock milliseconds. */
    public static long now() {
        return System.currentTimeMillis();
    }
}
