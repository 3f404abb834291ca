/*
 * Stand-in for the app market's billing library (a billing service, not rebuilt here).
 * It answers unpaid: set-up succeeds, the inventory holds no purchase, a purchase flow ends
 * without a purchase, and consuming what was never bought fails. Item details asked for come from
 * the catalogue in stubs/data/app-market.json. Answers come later, on the main looper.
 */
package jp.co.valvilio.appmarket.common.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed;

    /**
     * The context and the public key are both ignored, because no purchase data ever exists here
     * for the key to check.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    private void later(Runnable answer) {
        handler.post(() -> {
            if (!disposed) {
                answer.run();
            }
        });
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        later(() -> listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")));
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        queryInventoryAsync(querySkuDetails, null, listener);
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        later(() -> {
            Inventory inventory = new Inventory();
            if (querySkuDetails && moreSkus != null) {
                JSONArray items = catalogue().optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (moreSkus.contains(item.optString("productId"))) {
                        inventory.skus.put(item.optString("productId"), new SkuDetails(item));
                    }
                }
            }
            listener.onQueryInventoryFinished(
                    new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
        });
    }

    private static JSONObject catalogue() {
        try {
            File file = new File("stubs/data/app-market.json");
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (Exception e) {
            throw new IllegalStateException("app market's catalogue", e);
        }
    }

    /**
     * No purchase screen opens: the activity, request code and extra data are ignored, and the
     * answer is always a cancel with no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        later(() -> listener.onIabPurchaseFinished(
                new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not made: " + sku), null));
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(activity, sku, requestCode, listener, extraData);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        later(() -> listener.onConsumeFinished(purchase,
                new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned.")));
    }

    /**
     * Always false, because no flow here starts an activity whose result could belong to this
     * helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * This only silences answers that are still queued or asked for later; nothing else is
     * released.
     */
    public void dispose() {
        disposed = true;
    }
}
