/* Stand-in for the app market's billing library (a billing service, not rebuilt here). */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String itemType;
    private final String sku;
    private final String developerPayload;

    /**
     * Takes the sku directly, with no purchase JSON or signature parsed here.
     */
    public Purchase(String itemType, String sku, String developerPayload) {
        this.itemType = itemType;
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("itemType", itemType).put("productId", sku)
                .put("developerPayload", developerPayload);
    }
}
