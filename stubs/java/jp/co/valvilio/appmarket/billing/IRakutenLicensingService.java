/* Stand-in for the app market's licensing library (a licence service, not rebuilt here). The market app's licensing service interface; no service answers here. */
package jp.co.valvilio.appmarket.billing;

import android.os.IBinder;
import android.os.IInterface;

public interface IRakutenLicensingService extends IInterface {

    abstract class Stub extends android.os.Binder implements IRakutenLicensingService {

        private static final String DESCRIPTOR = "jp.co.valvilio.appmarket.billing.IRakutenLicensingService";

        public static IRakutenLicensingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IRakutenLicensingService ? (IRakutenLicensingService) local : null;
        }
    }
}
