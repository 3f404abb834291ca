/*
 * Bridges a Unity game to an app-market licensing and in-app billing SDK. Unity-side code calls
 * the public methods on the running activity, and results come back asynchronously through
 * UnitySendMessage. setUp must run first to record the key and the target GameObject and method.
 * initLicense or initBilling then create the checker or the billing helper that the later calls
 * need. Each request passes a shared 15-second duplicate-request gate that is cleared whenever a
 * result is sent back. Billing results arrive on listener fields that pick the callback label from
 * state recorded when the request was made.
 */
package jp.co.valvilio.appmarket.unitysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings.Secure;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.valvilio.appmarket.billing.IRakutenLicensingService;
import jp.co.valvilio.appmarket.common.android.IabHelper;
import jp.co.valvilio.appmarket.common.android.IabResult;
import jp.co.valvilio.appmarket.common.android.Inventory;
import jp.co.valvilio.appmarket.common.android.LogUtil;
import jp.co.valvilio.appmarket.common.android.Purchase;
import jp.co.valvilio.appmarket.common.android.SkuDetails;
import jp.co.valvilio.appmarket.common.android.TimeUtil;
import jp.co.valvilio.appmarket.license.AESObfuscator;
import jp.co.valvilio.appmarket.license.LicenseChecker;
import jp.co.valvilio.appmarket.license.LicenseCheckerCallback;
import jp.co.valvilio.appmarket.license.Policy;
import jp.co.valvilio.appmarket.license.ServerManagedPolicy;
import jp.co.valvilio.appmarket.license.StrictPolicy;
import jp.co.valvilio.appmarket.license.util.Base64DecoderException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMarketActivity extends UnityPlayerActivity {
    /**
     * Static handle to the live activity, so callers without a reference can reach it; set in
     * onCreate and cleared in onDestroy, so it is null outside that window.
     */
    private static AppMarketActivity sInstance = null;
    private LicenseChecker mChecker = null;
    private String mGameObjectName = null;
    private String mMethodName = null;
    /**
     * Time at which the last request passed checkBlocking; callbackUnity resets it to 0, so a
     * pending request only blocks others until some result is sent.
     */
    private long mBlockStartAt = 0;
    /**
     * Window in milliseconds during which a second request is refused, e.g. a request accepted at
     * t=1000 blocks another arriving at t=9000 (diff 8000 < 15000).
     */
    private static final long BLOCK_MSEC = 15000;
    /**
     * Request code handed to the helper's purchase flows, so the helper can recognise the result
     * in onActivityResult.
     */
    private static final int RC_REQ_PURCHASE = 10001;
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private String mLicenseKey = null;
    private IabHelper mHelper;
    /**
     * Purchases keyed by SKU, filled from inventory queries and finished purchases; a later
     * purchase of the same SKU replaces the earlier entry, and consume looks items up here.
     */
    private Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();
    /**
     * Tells the shared inventory listener whether the current query came from queryInventory or
     * querySkuDetails, which decides the payload shape and callback label.
     */
    private QueryInventorySpec mQueryInventorySpec = QueryInventorySpec.INVENTORY;
    /**
     * Set by the two purchase-flow methods so the purchase listener can report under the matching
     * label.
     */
    private PurchaseSpec mPurchaseSpec = PurchaseSpec.IN_APP;

    public static AppMarketActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Published before binding so getInstance works as soon as the activity exists;
            // binding failures are rethrown because no Unity callback target is known yet.
            sInstance = this;
            Intent serviceIntent = new Intent("jp.co.valvilio.appmarket.billing.CHECK_LICENSE");
            serviceIntent.setPackage("jp.co.valvilio.appmarket");
            // Bound on the application context, so onDestroy must unbind on that same context.
            getApplicationContext().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        } catch (Exception e) {
            LogUtil.e(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.i(this,"onDestroy");
        sInstance = null;

        LogUtil.i(this,"Destroying helper.");
        if (mHelper != null) {
            // Disposing and nulling the helper makes every billing listener below drop late
            // results, since each returns early when mHelper is null.
            mHelper.dispose();
            mHelper = null;
        }
        if (mServiceConn != null) {
            // the connection was bound on the application context
            getApplicationContext().unbindService(mServiceConn);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(this, "onActivityResult " + requestCode + ", " + resultCode + ", " + data);
        // Purchase results started with RC_REQ_PURCHASE are consumed by the helper; anything it
        // does not handle goes to the Unity activity.
        if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            LogUtil.i(this, "onActivityResult handled by IABUtil.");
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Must be called before any other request: it stores the public key used later by both the
     * license checker and the billing helper, plus the Unity object and method every result is
     * sent to.
     */
    public void setUp(String base64EncodedPublicKey, String gameObjectName, String methodName) {
        LogUtil.i(this, "setUp " + LogUtil.extract(base64EncodedPublicKey) + ", "
                + LogUtil.extract(gameObjectName) + ", " + LogUtil.extract(methodName));
        try {
            // Without a GameObject name no result can be delivered, so the call returns silently
            // instead of reporting an error.
            if (gameObjectName == null) {
                LogUtil.w(this, "null gameObjectName");
                return;
            }
            // A null method name is only logged here, but initBilling and initLicense will then
            // refuse to run.
            if (methodName == null) {
                LogUtil.w(this, "null methodName");
            }

            if (!checkBlocking(CallbackSpec.SET_UP)) {
                return;
            }

            mLicenseKey = base64EncodedPublicKey;
            mGameObjectName = gameObjectName;
            mMethodName = methodName;

            // Waits briefly on the caller's thread before acknowledging with an empty payload
            // under the setUp label.
            Thread.sleep(20);
            JSONArray paramsJson = new JSONArray();
            callbackUnity(CallbackSpec.SET_UP, paramsJson);

        } catch (Exception e) {
            LogUtil.e(e);
            // Errors are rethrown rather than reported because the callback target may not be
            // stored yet.
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the billing helper from the stored key; the setup result arrives later in
     * mSetUpFinishedListener as the INIT_BILLING callback.
     */
    public void initBilling() {
        LogUtil.i(this, "initBilling");
        try {
            if (mGameObjectName == null || mMethodName == null) {
                LogUtil.w(this, "setUp has not done.");
                return;
            }
            if (!checkBlocking(CallbackSpec.INIT_BILLING)) {
                return;
            }
            mHelper = new IabHelper(this, mLicenseKey);
            mHelper.enableDebugLogging(true);
            // startSetup is posted to the UI thread, while the helper itself is built on the
            // calling thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHelper.startSetup(mSetUpFinishedListener);
                }
            });
        } catch (Exception e) {
            // Failures are reported to Unity as an ERROR payload of [operation label, message].
            LogUtil.e(e);
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.INIT_BILLING.LABEL);
                paramsJson.put("unexpected error " + e.getMessage());
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e1) {
                LogUtil.e(e1);
            }
        }
    }

    /**
     * Builds the license checker for the named policy and acknowledges from a background thread
     * after about 20 ms; checkLicense reports an error until this has succeeded.
     */
    public void initLicense(String policyName) {
        LogUtil.i(this, "initLicense " + policyName);
        try {
            if (mGameObjectName == null || mMethodName == null) {
                LogUtil.w(this, "setUp has not done.");
                return;
            }
            if (!checkBlocking(CallbackSpec.INIT_LICENSE)) {
                return;
            }

            // An unknown name yields null; the exception thrown next is caught below and sent as
            // an initLicense ERROR.
            Policy policy = policyByName(policyName);
            if (policy == null) {
                throw new RuntimeException("invalid policyName " + policyName);
            }
            mChecker = new LicenseChecker(this, policy, mLicenseKey);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(20);
                        JSONArray paramsJson = new JSONArray();
                        callbackUnity(CallbackSpec.INIT_LICENSE, paramsJson);
                    }
                    catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }).start();

        } catch (Exception e) {
            LogUtil.e(e);
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.INIT_LICENSE.LABEL);
                paramsJson.put("unexpected error " + e.getMessage());
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e1) {
                LogUtil.e(e1);
            }
        }
    }

    /**
     * Runs an access check and reports CHECK_LICENSE as a two-boolean array: [true,true] allowed,
     * [true,false] not allowed, [false,false] application error.
     */
    public void checkLicense() throws JSONException, RemoteException, Base64DecoderException {
        LogUtil.i(this, "checkLicense");

        if (mChecker == null) {
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.CHECK_LICENSE.LABEL);
                paramsJson.put("initLicense has not called successfully.");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e1) {
                LogUtil.e(e1);
            }

        } else {
            // When the gate refuses, checkBlocking has already sent the ERROR callback, so only a
            // log line is added here.
            if (!checkBlocking(CallbackSpec.CHECK_LICENSE)) {
                LogUtil.i(this, "checkLicense blocked");
            } else {
                LogUtil.i(this, "start checkAccess");
                mChecker.checkAccess(new LicenseCheckerCallback() {
                    @Override
                    public void allow(int reason) {
                        LogUtil.i(this, "allow " + reason);
                        JSONArray params = new JSONArray();
                        params.put(true);
                        params.put(true);
                        try {
                            callbackUnity(CallbackSpec.CHECK_LICENSE, params);
                        } catch (JSONException e) {
                            LogUtil.e(e);
                        }
                    }

                    @Override
                    public void dontAllow(int reason) {
                        LogUtil.i(this, "dontAllow " + reason);
                        JSONArray params = new JSONArray();
                        params.put(true);
                        params.put(false);
                        try {
                            callbackUnity(CallbackSpec.CHECK_LICENSE, params);
                        } catch (JSONException e) {
                            LogUtil.e(e);
                        }
                    }

                    @Override
                    public void applicationError(int errorCode) {
                        LogUtil.i(this, "applicationError " + errorCode);
                        JSONArray params = new JSONArray();
                        params.put(false);
                        params.put(false);
                        try {
                            callbackUnity(CallbackSpec.CHECK_LICENSE, params);
                        } catch (JSONException e) {
                            LogUtil.e(e);
                        }
                    }
                });
            }
        }
    }

    /**
     * Requests the owned inventory with details; the result comes back through
     * mGotInventoryListener under the QUERY_INVENTORY label.
     */
    public void queryInventory() throws JSONException {
        LogUtil.i(this, "queryInventory");
        if (mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.QUERY_INVENTORY.LABEL);
                paramsJson.put("helper is null");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e1) {
                LogUtil.e(e1);
            }
        }
        else if (checkBlocking(CallbackSpec.QUERY_INVENTORY)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The spec is set on the UI thread right before the query, so the shared
                    // listener sees which kind of query it is finishing.
                    mQueryInventorySpec = QueryInventorySpec.INVENTORY;
                    mHelper.queryInventoryAsync(true, mGotInventoryListener);
                }
            });
        }
    }

    /**
     * Starts an in-app purchase; the outcome is delivered by mPurchaseFinishedListener.
     */
    public void launchPurchaseFlow(final String itemId, final String payload) throws JSONException {
        LogUtil.i(this,"launchPurchaseFlow " + itemId + ", " + payload);
        if (mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.LAUNCH_PURCHASE_FLOW.LABEL);
                paramsJson.put("initBilling has not called successfully.");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e1) {
                LogUtil.e(e1);
            }
        }
        else if (checkBlocking(CallbackSpec.LAUNCH_PURCHASE_FLOW)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPurchaseSpec = PurchaseSpec.IN_APP;
                    // The activity is passed so the purchase UI result returns through
                    // onActivityResult.
                    mHelper.launchPurchaseFlow(AppMarketActivity.this, itemId,
                            RC_REQ_PURCHASE, mPurchaseFinishedListener, payload);
                }
            });
        }
    }

    /**
     * Same flow as launchPurchaseFlow, but marks the request as a subscription so the result is
     * labelled accordingly.
     */
    public void launchSubscriptionPurchaseFlow(final String itemId, final String payload) throws JSONException {
        LogUtil.i(this,"launchSubscriptionPurchaseFlow " + itemId + ", " + payload);
        if (mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW.LABEL);
                paramsJson.put("initBilling has not called successfully.");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e1) {
                LogUtil.e(e1);
            }
        }
        else if (checkBlocking(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPurchaseSpec = PurchaseSpec.SUBSCRIPTION;
                    mHelper.launchSubscriptionPurchaseFlow(AppMarketActivity.this,
                            itemId, RC_REQ_PURCHASE, mPurchaseFinishedListener, payload);
                }
            });
        }
    }

    /**
     * Fetches details for the given SKUs via the inventory query; the listener replies with an
     * object mapping each SKU to its details JSON.
     */
    public void querySkuDetails(final String[] itemIds) throws JSONException {
        LogUtil.i(this,"consume " + LogUtil.extract(itemIds));
        if (mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.QUERY_SKU_DETAILS.LABEL);
                paramsJson.put("initBilling has not called successfully.");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e1) {
                LogUtil.e(e1);
            }
        }
        else if (checkBlocking(CallbackSpec.QUERY_SKU_DETAILS)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Copies the array into the list type the helper's query takes.
                    List<String> moreSkus = new ArrayList<String>();
                    for (String sku : itemIds) {
                        moreSkus.add(sku);
                    }
                    mQueryInventorySpec = QueryInventorySpec.SKU_DETAILS;
                    mHelper.queryInventoryAsync(true, moreSkus, mGotInventoryListener);
                }
            });
        }
    }

    /**
     * Consumes an item using the Purchase previously recorded in mPurchases for that SKU by an
     * inventory query or a finished purchase.
     */
    public void consume(final String itemId) throws JSONException {
        LogUtil.i(this,"consume " + itemId);
        if (mHelper == null) {
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(CallbackSpec.CONSUME.LABEL);
                paramsJson.put("initBilling has not called successfully.");
                callbackUnity(CallbackSpec.ERROR, paramsJson);
            } catch (Exception e1) {
                LogUtil.e(e1);
            }
        }
        else if (checkBlocking(CallbackSpec.CONSUME)) {
            // Looked up on the calling thread and captured for the UI-thread task.
            final Purchase purchase = mPurchases.get(itemId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                }
            });
        }
    }

    private enum PurchaseSpec {
        IN_APP, SUBSCRIPTION
    }

    private enum QueryInventorySpec {
        INVENTORY, SKU_DETAILS
    }

    /**
     * LABEL is the wire name sent to Unity, both as the prefix of the first message and as the
     * first element of ERROR payloads.
     */
    private enum CallbackSpec {
        SET_UP("setUp"), INIT_LICENSE("initLicense"), INIT_BILLING("initBilling"),
        CHECK_LICENSE("checkLicense"), QUERY_INVENTORY("queryInventory"),
        QUERY_SKU_DETAILS("querySkuDetails"), LAUNCH_PURCHASE_FLOW("launchPurchaseFlow"),
        LAUNCH_SUBSCRIPTION_PURCHASE_FLOW("launchSubscriptionPurchaseFlow"),
        CONSUME("consume"), ERROR("error");
        public final String LABEL;
        CallbackSpec(String label) {
            LABEL = label;
        }
    }

    /**
     * Delivers a result in chunks: first "label:count" is sent, then the JSON body in slices of at
     * most 1024 characters from a background thread. For example, a 2500-character body gives
     * "queryInventory:3" followed by slices of 1024, 1024 and 452 characters. A JSON array always
     * serialises to at least "[]", so the count is at least 1.
     */
    private void callbackUnity(CallbackSpec callbackSpec, JSONArray paramsJsonArr) throws JSONException {
        LogUtil.i(this, "callbackUnity " + callbackSpec
                + ", " + paramsJsonArr);
        final int MAX_LEN = 1024;
        String body = paramsJsonArr.toString(0);
        final List<String> packets = new ArrayList<String>();
        // Each slice length is the smaller of MAX_LEN and the characters left.
        for (int i = 0; i < body.length(); i += MAX_LEN) {
            int len = body.length() - i;
            if (MAX_LEN < len) {
                len = MAX_LEN;
            }
            packets.add(body.substring(i, i + len));
        }
        String firstMessage = callbackSpec.LABEL + ":" + packets.size();
        LogUtil.i(this, "firstMessage " + firstMessage);
        LogUtil.i(this, "body: " + body);
        UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, firstMessage);
        // Slices are sent 50 ms apart on a separate thread, so this method returns before they are
        // all delivered.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String packet : packets) {
                    try {
                        LogUtil.i(this, "packet: " + packet);
                        UnityPlayer.UnitySendMessage(mGameObjectName, mMethodName, packet);
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        LogUtil.e(e);
                    }
                }
            }
        }).start();
        // Sending any result, including an error, reopens the gate for the next request.
        mBlockStartAt = 0;
    }

    /**
     * Gatekeeper for every request: returns false and sends an ERROR of [label, "blocked.
     * duplicated request."] if the last accepted request was less than BLOCK_MSEC ago without a
     * result since; otherwise it records now as the new start and returns true.
     */
    private boolean checkBlocking(CallbackSpec spec) throws JSONException {
        boolean allow = true;

        long diff = TimeUtil.now() - mBlockStartAt;
        if (diff < BLOCK_MSEC) {
            LogUtil.i(this, "blocked. elapsed " + diff + " / " + BLOCK_MSEC + " msec");
            JSONArray arr = new JSONArray();
            arr.put(spec.LABEL);
            arr.put("blocked. duplicated request.");
            callbackUnity(CallbackSpec.ERROR, arr);
            allow = false;
        } else {
            mBlockStartAt = TimeUtil.now();
        }
        return allow;
    }

    /**
     * Matches the simple class name of one of the two policy classes; any other string, including
     * null, returns null.
     */
    private Policy policyByName(String policyName) {
        if (StrictPolicy.class.getSimpleName().equals(policyName)) {
            return new StrictPolicy();
        } else if (ServerManagedPolicy.class.getSimpleName().equals(policyName)) {
            return new ServerManagedPolicy(this, new AESObfuscator(SALT,
                    getApplication().getPackageName(),
                    Secure.getString(getContentResolver(), Secure.ANDROID_ID)));
        }
        return null;
    }

    private IRakutenLicensingService mService;
    /**
     * Tracks the licensing service binder; mService is set on connect and cleared on disconnect.
     */
    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.i(this, "onServiceDisconnected " + name);
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.i(this, "onServiceConnected " + name);
            mService = IRakutenLicensingService.Stub.asInterface(service);
        }
    };

    /**
     * Receives the billing setup outcome and forwards it to Unity as INIT_BILLING with the result
     * JSON as the only element.
     */
    private IabHelper.OnIabSetupFinishedListener mSetUpFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            LogUtil.i(this,"onIabSetupFinished " + result);
            if (mHelper == null) {
                LogUtil.w(this, "mHelper is null");
                return;
            }
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(result.toJSON());
                callbackUnity(CallbackSpec.INIT_BILLING, paramsJson);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Serves both query kinds. Every returned purchase is recorded in mPurchases first, so
            // consume can find it, and then the payload is built according to mQueryInventorySpec.
            LogUtil.i(this,"onQueryInventoryFinished.");
            if (mHelper == null) {
                LogUtil.w(this, "mHelper is null");
                return;
            }
            if (inventory != null) {
                for (Purchase p : inventory.getAllPurchases()) {
                    mPurchases.put(p.getSku(), p);
                }
            }
            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(result.toJSON());

                // For an inventory query the payload is [result, inventory], or just [result] when
                // no inventory was returned.
                if (QueryInventorySpec.INVENTORY.equals(mQueryInventorySpec)) {
                    if (inventory != null) {
                        paramsJson.put(inventory.toJSON());
                    }
                    callbackUnity(CallbackSpec.QUERY_INVENTORY, paramsJson);

                } else if (QueryInventorySpec.SKU_DETAILS.equals(mQueryInventorySpec)) {
                    // For a details query the second element is an object of SKU to details JSON,
                    // built from the inventory's SKU map.
                    if (inventory != null) {
                        Map<String, SkuDetails> skus = inventory.getSkuMap();
                        JSONObject o = new JSONObject();
                        for (String k : skus.keySet()) {
                            o.put(k, skus.get(k).toJSON());
                        }
                        paramsJson.put(o);
                    }
                    callbackUnity(CallbackSpec.QUERY_SKU_DETAILS, paramsJson);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    };

    /**
     * Records a completed purchase by SKU and reports [result, purchase], or [result] alone when
     * no purchase was returned.
     */
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogUtil.i(this,"onIabPurchaseFinished: " + result + ", purchase: " + purchase);
            if (mHelper == null) {
                return;
            }
            if (purchase != null) {
                mPurchases.put(purchase.getSku(), purchase);
            }

            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(result.toJSON());
                if (purchase != null) {
                    paramsJson.put(purchase.toJSON());
                }
                // A subscription request is always labelled as a subscription. Otherwise, a
                // missing purchase or one of type "inapp" is reported as a regular purchase, and
                // any other type as a subscription.
                if (mPurchaseSpec == PurchaseSpec.SUBSCRIPTION) {
                    callbackUnity(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW, paramsJson);
                } else if (purchase == null || purchase.getItemType().equals("inapp")) {
                    callbackUnity(CallbackSpec.LAUNCH_PURCHASE_FLOW, paramsJson);
                } else {
                    callbackUnity(CallbackSpec.LAUNCH_SUBSCRIPTION_PURCHASE_FLOW, paramsJson);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    };

    // Called when consumption is complete
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Reports the consume outcome to Unity as [result, purchase], leaving the purchase out
        // when it is null.
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtil.d(this,"Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) {
                return;
            }

            try {
                JSONArray paramsJson = new JSONArray();
                paramsJson.put(result.toJSON());
                if (purchase != null) {
                    paramsJson.put(purchase.toJSON());
                }
                callbackUnity(CallbackSpec.CONSUME, paramsJson);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    };
}
