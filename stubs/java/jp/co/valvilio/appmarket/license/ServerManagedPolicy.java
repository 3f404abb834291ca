/* Stand-in for the app market's licensing library (a licence service, not rebuilt here). */
package jp.co.valvilio.appmarket.license;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
