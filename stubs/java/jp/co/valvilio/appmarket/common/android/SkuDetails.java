/* Stand-in for the app market's billing library (a billing service, not rebuilt here). An item of the catalogue in stubs/data/app-market.json. */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject item;

    public SkuDetails(JSONObject item) {
        this.item = item;
    }

    public JSONObject toJSON() throws JSONException {
        return new JSONObject(item.toString());
    }
}
