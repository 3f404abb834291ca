/*
 * Stand-in for the app market's licensing library (a licence service, not rebuilt here).
 * The licence always refuses: every check answers dontAllow(NOT_LICENSED), later, on the main
 * looper.
 */
package jp.co.valvilio.appmarket.license;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.dontAllow(Policy.NOT_LICENSED));
    }
}
