/* Stand-in for the app market's billing library (a billing service, not rebuilt here). What the user owns (purchases) and the item details asked for. */
package jp.co.valvilio.appmarket.common.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {

    final Map<String, Purchase> purchases = new LinkedHashMap<>();
    final Map<String, SkuDetails> skus = new LinkedHashMap<>();

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }

    public Map<String, SkuDetails> getSkuMap() {
        return skus;
    }

    public JSONObject toJSON() throws JSONException {
        JSONArray owned = new JSONArray();
        for (Purchase p : purchases.values()) {
            owned.put(p.toJSON());
        }
        JSONObject details = new JSONObject();
        for (Map.Entry<String, SkuDetails> e : skus.entrySet()) {
            details.put(e.getKey(), e.getValue().toJSON());
        }
        return new JSONObject().put("purchases", owned).put("skuDetails", details);
    }
}
