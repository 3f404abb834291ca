/* Stand-in for the app market's billing library (a billing service, not rebuilt here). */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("productId", sku);
    }
}
