/*
 * Builds and sends signed GET requests to the video-ad endpoints of the ad server. A process-wide
 * singleton reads device facts once in its constructor: model, OS release, app version and the
 * WebView user agent. Credentials and ad mode are static fields set by init or the setters. Each
 * request method starts from buildCommonParams, adds its endpoint fields and a uid from
 * UidProvider, and signs the sorted map with signRequest. createRequest then attaches headers and
 * the signature and executes the call. requestSaveThirdSdkVersion depends on loadThirdSdkVersions
 * having run first.
 */
package jp.jalvevik.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.webkit.WebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import jp.jalvevik.sdk.net.http.BaseRequest;
import jp.jalvevik.sdk.net.http.Connection;

import jp.jalvevik.sdk.net.http.HttpRequestFactory;
import jp.jalvevik.sdk.internal.util.CryptoUtils;
import jp.jalvevik.sdk.internal.util.ErrorLogger;

class ApiRequestBuilder {

    private static ApiRequestBuilder instance = null;

    private static Context appContext = null;
    private static String consumerKey = null;
    private static String consumerSecret = null;
    private static int adMode = JalveVik.TYPE_ANDROID;
    private static String appVersion = null;
    private static String deviceModel = null;
    private static String osVersion = null;
    /**
     * Base for every endpoint path. It is read once when the class loads, and a JVM system
     * property can replace the built-in default.
     */
    private static String apiBaseUrl = System.getProperty("jalvevik.api.base_url", "https://api.example/api.php");

    /**
     * Null until loadThirdSdkVersions fills it; it is merged into the saveThirdSdkVer request.
     */
    private static Map<String, String> thirdSdkVersions = null;
    private String userAgent = null;

    /**
     * Stores device facts in the shared static fields. appVersion falls back to "0" when the
     * package has no versionName or cannot be found, so app_ver is never null once an instance
     * exists.
     */
    private ApiRequestBuilder(Context context) {
        appContext = context;
        deviceModel = Build.MODEL;
        osVersion = Build.VERSION.RELEASE;
        userAgent = getDefaultUserAgent(context);
        try {
            String thisPackageName = context.getPackageName();
            appVersion =
                context.getPackageManager().getPackageInfo(thisPackageName, PackageManager.GET_META_DATA).versionName;
            if (appVersion == null || appVersion.isEmpty()) {
                appVersion = "0";
            }
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLogger.error(e.getMessage(), e);
            appVersion = "0";
        }
    }

    /**
     * Credentials and ad mode are stored only when this call creates the instance. If getInstance
     * or an earlier init already made it, these arguments are ignored, and only the setters can
     * change them.
     */
    public static synchronized ApiRequestBuilder init(Context context, String consumerKey, String consumerSecret,
        int adMode) {
        if (instance == null) {
            instance = new ApiRequestBuilder(context);
            ApiRequestBuilder.consumerKey = consumerKey;
            ApiRequestBuilder.consumerSecret = consumerSecret;
            ApiRequestBuilder.adMode = adMode;
        }
        return instance;
    }

    /**
     * Creates the instance without credentials when none exists, so consumerKey stays null and a
     * later init will not set it; only the setters will.
     */
    public static synchronized ApiRequestBuilder getInstance(Context context) {
        if (instance == null) {
            instance = new ApiRequestBuilder(context);
        }
        return instance;
    }

    /**
     * Joins entries in the map's iteration order as key=value pairs separated by "&". Values are
     * encoded but keys are not, and a null value becomes empty. For a TreeMap {b: "x y", a: null}
     * the result is "a=&b=x%20y"; an empty map gives "".
     */
    public static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
        String query = "";
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String value = entry.getValue();
            if (value == null) {
                value = "";
            }

            if (query.equals("")) {
                query += entry.getKey() + "=" + SdkUtils.urlEncode(value);
            } else {
                query += "&" + entry.getKey() + "=" + SdkUtils.urlEncode(value);
            }
        }
        return query;
    }

    /**
     * Captures each network wrapper's reported SDK version in a key-sorted map. It must run before
     * requestSaveThirdSdkVersion.
     */
    public static void loadThirdSdkVersions() {
        Map<String, String> versions = new TreeMap<>();
        versions.put("third_sdk_ver_gpa", JalveVikGlossom.getSdkVersion());
        versions.put("third_sdk_ver_maio", JalveVikMaio.getSdkVersion());
        versions.put("third_sdk_ver_nend", JalveVikNend.getSdkVersion());
        versions.put("third_sdk_ver_adcolony", JalveVikAdColony.getSdkVersion());
        versions.put("third_sdk_ver_applovin", JalveVikAppLovin.getSdkVersion());
        thirdSdkVersions = versions;
    }

    public void setConsumerKey(String key) {
        consumerKey = key;
    }

    public void setConsumerSecret(String secret) {
        consumerSecret = secret;
    }

    public void setAdMode(int mode) {
        adMode = mode;
    }

    /**
     * The uid is read without fetching the advertising ID, so it is empty until a checkdevice
     * request has cached one. A null uid from the ANDROID_ID path is sent as "".
     */
    public Connection requestIndex() throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, IOException,
        InvalidKeyException {
        Map<String, String> params = buildCommonParams();
        String uid = UidProvider.getInstance(appContext).getUid(false);
        params.put("uid", uid == null ? "" : uid);
        params.put("oauth_consumer_key", consumerKey);
        String signature = signRequest("/videoads/index", params);
        return createRequest(apiBaseUrl + "/videoads/index", params, signature);
    }

    /**
     * Passing true lets UidProvider fetch and cache the advertising ID, which the later request
     * methods then reuse.
     */
    public Connection requestCheckDevice()
        throws NoSuchAlgorithmException, IOException, InvalidKeyException {
        Map<String, String> params = buildCommonParams();
        params.put("uid", UidProvider.getInstance(appContext).getUid(true));
        // Unity mode is reported as android-unity; every other mode is reported as android.
        if (adMode == JalveVik.TYPE_UNITY) {
            params.put("support_sdk", "android-unity");
        } else {
            params.put("support_sdk", "android");
        }
        params.put("device", deviceModel);
        params.put("os_ver", osVersion);
        params.put("oauth_consumer_key", consumerKey);
        String signature = signRequest("/videoads/checkdevice", params);
        return createRequest(apiBaseUrl + "/videoads/checkdevice", params, signature);
    }

    /**
     * mediaId, zoneId and errMsg may be null; buildQuery sends a null value as an empty one.
     */
    public Connection requestNoStock(JalveVikDataManager.AdNetType adNet, String mediaId, String zoneId,
        String errMsg)
        throws NoSuchAlgorithmException, IOException, InvalidKeyException {
        Map<String, String> params = buildCommonParams();
        params.put("uid", UidProvider.getInstance(appContext).getUid(false));
        params.put("oauth_consumer_key", consumerKey);
        params.put("video_adnet_key", adNet.getKey());
        params.put("media_id", mediaId);
        params.put("zone_id", zoneId);
        params.put("err_msg", errMsg);
        String signature = signRequest("/videoads/nostock", params);
        return createRequest(apiBaseUrl + "/videoads/nostock", params, signature);
    }

    public Connection requestPlayEnd(JalveVikDataManager.AdNetType adNet, String mediaId, String zoneId)
        throws NoSuchAlgorithmException, IOException, InvalidKeyException {
        Map<String, String> params = buildCommonParams();
        params.put("uid", UidProvider.getInstance(appContext).getUid(false));
        params.put("oauth_consumer_key", consumerKey);
        params.put("video_adnet_key", adNet.getKey());
        params.put("media_id", mediaId);
        params.put("zone_id", zoneId);
        String signature = signRequest("/videoads/playend", params);
        return createRequest(apiBaseUrl + "/videoads/playend", params, signature);
    }

    public Connection requestSaveThirdSdkVersion() throws NoSuchAlgorithmException, IOException, InvalidKeyException {
        Map<String, String> params = buildCommonParams();
        params.put("uid", UidProvider.getInstance(appContext).getUid(true));
        params.put("oauth_consumer_key", consumerKey);
        // putAll throws NullPointerException on a null map, so this fails if loadThirdSdkVersions
        // has not run.
        params.putAll(thirdSdkVersions);
        String signature = signRequest("/videoads/saveThirdSdkVer", params);
        return createRequest(apiBaseUrl + "/videoads/saveThirdSdkVer", params, signature);
    }

    /**
     * Uses a TreeMap so keys stay sorted in the order the signature base string needs. A fresh
     * nonce and timestamp are made on each call, so each map belongs to exactly one signed
     * request.
     */
    private static Map<String, String> buildCommonParams() {
        String lang = Locale.getDefault().getLanguage();
        if (lang == null) {
            lang = "";
        }
        String timezone = TimeZone.getDefault().getID();
        if (timezone == null) {
            timezone = "";
        }
        Map<String, String> params = new TreeMap<>();
        params.put("oauth_consumer_key", consumerKey);
        params.put("oauth_signature_method", "HMAC-SHA1");
        // Whole seconds: 12345 ms becomes 12.
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        params.put("oauth_nonce", String.valueOf(UUID.randomUUID()));
        params.put("oauth_version", "1.0");
        params.put("ver", JalveVik.VERSION);
        params.put("app_ver", appVersion);
        params.put("lang", lang);
        params.put("timezone", timezone);
        return params;
    }

    /**
     * Builds the OAuth base string as GET&url&query. The already encoded query is encoded a second
     * time, so "b=x%20y" appears as "b%3Dx%2520y". The key is the consumer secret plus "&", which
     * means an empty token secret. The HMAC-SHA1 digest is returned as single-line Base64.
     */
    private static String signRequest(String path, Map<String, String> params)
        throws NoSuchAlgorithmException, UnsupportedEncodingException, InvalidKeyException {
        String strSign = "GET&" + SdkUtils.urlEncode(apiBaseUrl + path) + "&" + SdkUtils.urlEncode(buildQuery(params));
        byte[] strMac = CryptoUtils.hmac("HmacSHA1", strSign.getBytes(), (consumerSecret + "&").getBytes());
        return Base64.encodeToString(strMac, Base64.NO_WRAP);
    }

    /**
     * The signature is added after the signed parameters, so it is never part of its own base
     * string.
     */
    private Connection createRequest(String url, Map<String, String> params, String signeture)
        throws IOException {
        BaseRequest builder = HttpRequestFactory.create(url);
        setUserAgent(builder, userAgent);
        setTestMode(builder, JalveVik.isTestMode());
        builder.setMethod("GET");
        builder.addParams(params);
        builder.addParam("oauth_signature", signeture);
        return builder.execute();
    }

    private static void setUserAgent(BaseRequest builder, String userAgent) {
        builder.addHeader("User-Agent", userAgent);
    }

    /**
     * The header is omitted entirely when test mode is off; it is never sent as 0.
     */
    private static void setTestMode(BaseRequest builder, boolean testMode) {
        if (testMode) {
            builder.addHeader("VIDEOADS-TESTMODE", "1");
        }
    }

    /**
     * Reads the platform default browser user agent from a throwaway WebView built on the given
     * context.
     */
    public static String getDefaultUserAgent(Context context) {
        WebView webView = new WebView(context);
        return webView.getSettings().getUserAgentString();
    }

}
