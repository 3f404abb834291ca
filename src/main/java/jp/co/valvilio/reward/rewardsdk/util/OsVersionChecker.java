package jp.co.valvilio.reward.rewardsdk.util;

import android.os.Build;

/**
 * The SDK's features need Android 5 (Lollipop) or later.
 */
public final class OsVersionChecker {

    private OsVersionChecker() {
    }

    /**
     * @return true on Android 4 (before Lollipop), where the SDK's features are not supported
     */
    public static boolean isAndroid4() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }
}
