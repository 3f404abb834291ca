/* Stand-in for the app market's licensing library (a licence service, not rebuilt here). */
package jp.co.valvilio.appmarket.license.util;

public class Base64DecoderException extends Exception {
}
