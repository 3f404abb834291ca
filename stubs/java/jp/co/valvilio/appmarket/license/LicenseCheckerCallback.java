/* Stand-in for the app market's licensing library (a licence service, not rebuilt here). */
package jp.co.valvilio.appmarket.license;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
