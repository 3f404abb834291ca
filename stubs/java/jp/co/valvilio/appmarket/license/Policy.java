/* Stand-in for the app market's licensing library (a licence service, not rebuilt here). */
package jp.co.valvilio.appmarket.license;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
