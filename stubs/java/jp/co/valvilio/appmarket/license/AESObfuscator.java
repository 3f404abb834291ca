/* Stand-in for the app market's licensing library (a licence service, not rebuilt here). */
package jp.co.valvilio.appmarket.license;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
