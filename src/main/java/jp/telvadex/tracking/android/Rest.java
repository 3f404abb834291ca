/*
 * Builds tracking requests for install, custom event, course and order conversions, sends them
 * over HTTP and reads the JSON reply to decide whether a browser should open. Each tracking method
 * builds a Reference through createSocketReference, which gathers device, locale, app and device
 * ID parameters into an inner Reference, encrypts that query string with
 * Crypto.encryptAesWithBase64 and attaches the result as the single "xa" parameter of the outer
 * URL. send then decides from the stored packet status, the clock year and the stored SDK and app
 * versions whether sendRequest actually fetches the URL. isJsonParseBrowserOpen writes the
 * server's packetStatus back into the same SharedPreferences, so a "stop" reply blocks later sends
 * until the SDK or app version changes.
 */
package jp.telvadex.tracking.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.Time;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import jp.telvadex.tracking.android.bland.Service;
import jp.telvadex.tracking.android.code.BrowserStatus;
import jp.telvadex.tracking.android.code.EventType;
import jp.telvadex.tracking.android.code.Function;
import jp.telvadex.tracking.android.code.MetaData;
import jp.telvadex.tracking.android.code.PacketStatus;
import jp.telvadex.tracking.android.entity.GrandOrderDetail;
import jp.telvadex.tracking.android.utils.BooleanSupport;
import jp.telvadex.tracking.android.utils.Crypto;
import jp.telvadex.tracking.android.utils.Encoder;
import jp.telvadex.tracking.android.utils.GrandDevice;
import jp.telvadex.tracking.android.utils.Logger;
import jp.telvadex.tracking.android.utils.MetaDataProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバにシリアライズデータを送信する。
 */
public class Rest {

    /** HTTPテキスト送信用入出力タイムアウト */
    private static final int CONNECTION_TIMEOUT = 1500;
    
    /** HTTPデーター取得用入出力タイムアウト */
    private static final int DATA_GETTING_TIMEOUT = 3000;
    
    /** パラメータ: アプリ編コード */
    private static final String PARAM_ACCESS_CODE = "accessCode";
    
    /** パラメータ: イベントタイプ */
    private static final String PARAM_EVENT_TYPE = "eventType";
    
    /** パラメータ: イベントコード */
    private static final String PARAM_EVENT_CODE = "eventCode";

    /** パラメータ: 端末ユニークID */
    private static final String PARAM_UNIQUE_DEVICE_ID = "udid";

    /** パラメータ: 端末名 */
    private static final String PARAM_DEVICE_NAME = "deviceName";
    
    /** パラメータ: 端末タイプ */
    private static final String PARAM_DEVICE_TYPE = "deviceType";
    
    /** パラメータ: 端末OS */
    private static final String PARAM_OS_VERSION = "osVersion";

    /** パラメータ: 国 */
    private static final String PARAM_COUNTRY_CODE = "countryCode";

    /** Parameter of the language */
    private static final String PARAM_LANGUAGE_CODE = "languageCode";

    /** パラメータ: アプリバージョン */
    public static final String APP_VERSION = "appVersion";
    
    /** パラメータ: アプリバージョン */
    private static final String PARAM_APP_VERSION = "appVersion";

    /** パラメータ: Publisher key */
    private static final String PARAM_PUBLISHER_KEY = "publisherKey";
    
    /** パラメータ: 会員ID */
    private static final String PARAM_MEMBER_ID = "memberId";
    
    /** パラメータ: ランダム文字列 */
    public static final String PARAM_RANDOM = "rmd";

    /** パラメータ: SDKバージョン */
    private static final String PARAM_SDK_VERSIOM = "sdkVersion";

    /** パラメータ: SDKバージョン値 */
    private static final String PARAM_SDK_VERSIOM_VALUE = "5.0.1";

    /**
     * Only query parameter on the outer URL built by creatReference; its value is the encrypted,
     * Base64 inner query string carrying every other parameter.
     */
    public static final String PARAM_AES = "xa";
    
    /** パラメータ: UDIDタイプ */
    private static final String PARAM_UDID_TYPE = "udidType";
    
    /** パラメータ: UDIDハッシュON/OFF */
    private static final String PARAM_UDID_HASH = "udidHash";

    /** パラメータ: IMEI */
    private static final String PARAM_DEVICE_ID_IMEI = "imei";
    
    /** パラメータ: UUID */
    private static final String PARAM_DEVICE_ID_UUID = "uuid";
    
    /** パラメータ: Android ID */
    private static final String PARAM_DEVICE_ID_ANDROID_ID = "androidId";
    
    /** パラメータ: MACアドレス */
    private static final String PARAM_DEVICE_ID_MAC_ADDRESS = "macAddress";
    
    /** パラメータ: ODIN */
    private static final String PARAM_DEVICE_ID_ODIN = "odin";
    
    /** パラメータ: AdvertisingId */
    private static final String PARAM_DEVICE_ID_ADVERTISING_ID = "advertisingId";
    
    /** パラメータ: ミニ受注詳細 */
    private static final String PARAM_MIN_ORDER_DETAIL = "od";
    
    /** パラメータ: 合計金額 */
    private static final String PARAM_TOTAL = "total";

    /** エコノミーモードでのトラッキング送信済みフラグのSharedPreferencesのキー */
    protected static final String TRACK_FLG = "SendTrack";
    
    /**
     * SharedPreferences key for the last packetStatus the server returned; send reads it, treating
     * a missing value as active, and isJsonParseBrowserOpen overwrites it after each parsed reply.
     */
    public static final String PACKET_STATUS = "packetStatus";
    
    /**
     * send goes ahead in its first branch only when the device clock's year is strictly greater
     * than this value.
     */
    private static final int THRAESHOLD_SENDING_DATA = 2010;

    /**
     * Application context used for preferences, package info and metadata lookups in every
     * request.
     */
    private Context context = null;
    
    public Rest (Context applicationContext) {
        this.context = applicationContext;
    }
    
	/**
	 * インストールトラッキング
	 */
	public final boolean track() {
		
		boolean result = false;
		
		// In economy mode, install tracking goes out at most once per preferences store; otherwise
		// it is sent on every call.
		boolean isEconomy = MetaDataProxy.getBoolean(context, MetaData.EconomyMode, false);
		if (isEconomy) {
		    
		    SharedPreferences prefs = MetaDataProxy.getPreferences(context);
            boolean send = prefs.getBoolean(TRACK_FLG, false);
            if (!send) {
                
                // The flag is committed before the request, so a request that returns null or
                // throws is not retried on a later call.
                prefs.edit().putBoolean(TRACK_FLG, true).commit();
                
                // getReferrerMap returns null when no referrer is stored, in which case no
                // publisherKey parameter is added.
                String response = send(createSocketReference(Function.track, EventType.start, getReferrerMap()));
                result = isJsonParseBrowserOpen(response);
            }
		} else {
            String response = send(createSocketReference(Function.track, EventType.start, getReferrerMap()));
            result = isJsonParseBrowserOpen(response);
		}
		return result;
	}
	
	/**
	 * コンバージョントラッキング（カスタム）
	 * 
	 * @param eventCode イベントコード
	 * @param memberId メンバーID
	 * @return trueはブラウザを立ち上げる
	 */
	public final boolean event(final String eventCode, final String memberId) {
		
	    // The event code and member ID travel only inside the encrypted inner query; no extra
	    // parameters are added.
	    boolean result = false;
	    
        String response = send(createSocketReference(Function.event, EventType.custom, eventCode, memberId, null));
        result = isJsonParseBrowserOpen(response);

		return result;
	}
	
	/**
	 * コンバージョントラッキング（受講）
	 * 
	 * @param courseCode 受講コード
	 * @param memberId メンバーID
	 * @return trueはブラウザを立ち上げる
	 */
	public final boolean addCourse(String courseCode, String memberId) {

	    boolean result = false;
	    
        String response = send(createSocketReference(Function.course, EventType.courseAdd, courseCode, memberId, null));
        result = isJsonParseBrowserOpen(response);

		return result;
	}
	
	/**
	 * コンバージョントラッキング（コース変更）
	 * 
	 * @param courseCode 受講コード
	 * @param memberId メンバーID
	 * @return trueはブラウザを立ち上げる
	 */
    public final boolean changeCourse(String courseCode, String memberId) {

        boolean result = false;
        
        String response = send(createSocketReference(Function.course, EventType.courseChange, courseCode, memberId, null));
        result = isJsonParseBrowserOpen(response);
		return result;
	}
	
	/**
	 * コンバージョントラッキング（退会）
	 * 
	 * @param courseCode 受講コード
	 * @param memberId メンバーID
	 * @return trueはブラウザを立ち上げる
	 */
    public final boolean removeCourse(String courseCode, String memberId) {
        
        boolean result = false;

        String response = send(createSocketReference(Function.course, EventType.courseRemove, courseCode, memberId, null));
        result = isJsonParseBrowserOpen(response);

		return result;
	}
	
	/**
	 * インストールトラッキング（プロモーション）
	 */
	public final String nonclickInstall(Map<String, String> parameter) {

	    String response = null;
	    // Unlike the other tracking methods, the raw response is returned unparsed, so the stored
	    // packet status is not updated from this reply.
	    Reference ref = createSocketReference(Function.nci, EventType.start, null, null, parameter);
	    response = send(ref);
		return response;
	}
	
	/**
	 * 注文トラッキング
	 * 
	 * @param orderId 注文ID
	 * @param total 合計金額
	 * @param memberId メンバーID
	 * @param detail 受注詳細
	 * @return trueはブラウザを立ち上げる
	 */
    public final boolean order(String orderId, int total, String memberId, GrandOrderDetail detail) {
        
        boolean result = false;
        // total and the order detail go in as extra parameters; detail must be non-null because
        // getOrderMap calls a method on it.
        String response = send(createSocketReference(Function.order, EventType.itemOrder, orderId, memberId, getOrderMap(total, detail)));
        result = isJsonParseBrowserOpen(response);
		return result;
	}

	/**
	 * アプリの状態を取得
	 * @return APPSTATUS
	 */
	public final String getAppStatus() {
        // This request carries no encrypted parameters: the URL is just SOCKET_URL plus the
        // function name, and the reply is returned unparsed.
        String response = send(new Reference(Reference.SOCKET_URL+Function.status));
        return response;
	}

    /**
     * サーバーへの実際の送信処理
     * @param ref リクエスト情報
     * @return HTTPレスポンスのJSON
     */
    public final String send(final Reference ref) {

        // Decides whether to hit the network: a non-stopped status with a plausible clock always
        // sends, while a stopped status sends only when the SDK or app version differs from the
        // one stored at the last send.
        SharedPreferences prefs = MetaDataProxy.getPreferences(context);

        Time time = new Time();
        time.setToNow();

        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
             Logger.warn(Service.name.getText(), "アプリのパッケージ情報取得に失敗しました。");
        }

        // 前回起動時のSDKバージョン、アプリバージョンを取得する。
        String prefSdkVersion = prefs.getString(PARAM_SDK_VERSIOM, null);
        String prefAppVersion = prefs.getString(APP_VERSION, null);

        
        
        // パケット送信可能、かつ、2011年以上で送信
        String packetStatusText = prefs.getString(PACKET_STATUS, PacketStatus.active.name());
        
        // Example: stored status "stop" skips this branch whatever the year; stored "active" with
        // a year above the threshold sends.
        if ((!PacketStatus.stop.name().equals(packetStatusText) && (time.year > THRAESHOLD_SENDING_DATA))) {

            // このタイミングでSDKバージョン、アプリバージョンを保持する。
            prefs.edit().putString(PARAM_SDK_VERSIOM, PARAM_SDK_VERSIOM_VALUE).commit();
            // Versions are recorded on every send so the stopped branch below can compare against
            // what was current at the last send.
            prefs.edit().putString(APP_VERSION, packageInfo.versionName).commit();

            return sendRequest(ref);

        } else {

            // 前回起動時のSDKバージョン、アプリバージョンが今回と異なる場合
            if (prefSdkVersion == null || !prefSdkVersion.equals(PARAM_SDK_VERSIOM_VALUE)
                    || prefAppVersion == null || !prefAppVersion.equals(packageInfo.versionName)) {

                // SDKバージョン、アプリバージョンを保持する。
                prefs.edit().putString(PARAM_SDK_VERSIOM, PARAM_SDK_VERSIOM_VALUE).commit();
                // Storing the new versions before sending means only the first call after an SDK
                // or app update gets through while stopped; later calls return null until the next
                // change. Example: stored "5.0.1" and app "1.0", app updated to "1.1", one request
                // goes out.
                prefs.edit().putString(APP_VERSION, packageInfo.versionName).commit();
                return sendRequest(ref);
            }
        }

        // Null means nothing was sent; isJsonParseBrowserOpen turns it into false.
        return null;
    }

    /**
     * サーバーへの実際の送信処理
     * @param ref リクエスト情報
     * @return HTTPレスポンスのJSON
     */
	private String sendRequest(final Reference ref) {

	    String response = null;
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		InputStreamReader is = null;

		try {

			Logger.debug("Request URL", ref.getUrl());

			// 接続処理
			URL url = new URL(ref.getUrl());
			// The default request method of HttpURLConnection is used, with the whole payload in
			// the URL.
			conn = (HttpURLConnection) url.openConnection();

			// タイムアウト設定
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			// Connect timeout is 1500 ms and read timeout 3000 ms.
			conn.setReadTimeout(DATA_GETTING_TIMEOUT);

			// ヘッダ設定
			conn.setRequestProperty("auth", MetaDataProxy.getString(context, MetaData.AccessCode));

			// 送信
			conn.getResponseMessage();
			// getResponseMessage has already performed the request; URLConnection ignores connect
			// on an already opened connection.
			conn.connect();

			// ストリームの準備
			is = new InputStreamReader(conn.getInputStream());
			reader = new BufferedReader(is);

			// データ読み込み
			StringBuilder buffer = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// A newline is appended after every line, so a body of one line "{}" yields
				// "{}\n".
				buffer.append(line + "\n");
			}
			
			response = buffer.toString();
			
            Logger.debug("Http Status Code", String.valueOf(conn.getResponseCode()));
            Logger.debug("Http Response Size", String.valueOf(response.length()));
			Logger.verbose("Http Response Body", response);
		} catch (Exception e) {
			// Any failure, including timeouts and HTTP error statuses for which getInputStream
			// throws, reaches callers such as track as a RuntimeException, so
			// isJsonParseBrowserOpen is not reached.
			throw new RuntimeException(e);
		} finally {
            // The readers are closed, then the connection is disconnected.
            try {
                // Runs whether reading succeeded or threw, so streams and the connection are
                // released on every path.
                if (reader != null) reader.close();
                if (is != null) is.close();
            } catch (IOException e) {
                Logger.error("Stream Close", "Fail", e);
            }
            if (conn != null) conn.disconnect();
		}
		return response;
	}

	/**
	 * Browser URL variant without event code or member ID.
	 */
	public final Reference createBrowserReference(final Function func, final EventType et, final Map<String, String> addParameter) {
        return createBrowserReference(func, et, null, null, addParameter);
    }
	
	/**
	 * ブラウザ用URL生成
	 * @param func 機能
	 * @param et イベントタイプ
	 * @param eventCode イベントコード
	 * @param memberId メンバーID
	 * @param addParameter 追加パラメータ
	 * @return リクエスト情報
	 */
	private Reference createBrowserReference(final Function func, final EventType et, final String eventCode, final String memberId, final Map<String, String> addParameter) {
	    // Same encrypted parameters as the socket variant, but based on BROWSER_URL.
	    Reference reference = new Reference(Reference.BROWSER_URL + func.name());
	    return creatReference(reference, func, et, eventCode, memberId, addParameter);
	}
	
    public final Reference createSocketReference(final Function func, final EventType et, final Map<String, String> addParameter) {
        return createSocketReference(func, et, null, null, addParameter);
    }

    /**
     * ソケット用URL生成
     * @param func 機能
     * @param et イベントタイプ
     * @param eventCode イベントコード
     * @param memberId メンバーID
     * @param addParameter 追加パラメータ
     * @return リクエスト情報
     */
    private Reference createSocketReference(final Function func, final EventType et, final String eventCode, final String memberId, final Map<String, String> addParameter) {
        // Base URL is SOCKET_URL plus the function name; creatReference adds the encrypted "xa"
        // parameter to it.
        Reference reference = new Reference(Reference.SOCKET_URL + func.name());
        return creatReference(reference, func, et, eventCode, memberId, addParameter);
    }

    /**
     * URL生成
     */
	@SuppressWarnings("deprecation")
    private Reference creatReference(
	        Reference reference,
            final Function func,
            final EventType et,
            final String eventCode,
            final String memberId,
            final Map<String, String> addParameter) {

		try {
            // Plain-text parameters are collected here; only its encrypted query string ends up in
            // the returned reference.
            Reference ref = new Reference();

            // 端末等のパラメータ
            ref.addQueryParameter(PARAM_ACCESS_CODE, Encoder.encode(MetaDataProxy.getString(context, MetaData.AccessCode)));
            ref.addQueryParameter(PARAM_EVENT_TYPE, Encoder.encode(et.name()));
            ref.addQueryParameter(PARAM_EVENT_CODE, Encoder.encode(eventCode));
            // The device ID reported depends on GrandDevice's configured ID type.
            ref.addQueryParameter(PARAM_UNIQUE_DEVICE_ID, Encoder.encode(Reference.getDeviceId(context)));
            ref.addQueryParameter(PARAM_DEVICE_NAME, Encoder.encode(Build.MODEL));
            ref.addQueryParameter(PARAM_DEVICE_TYPE, Encoder.encode("android"));
            ref.addQueryParameter(PARAM_OS_VERSION, Encoder.encode(Build.VERSION.RELEASE));
            ref.addQueryParameter(PARAM_COUNTRY_CODE, Encoder.encode(Locale.getDefault().getCountry()));
            ref.addQueryParameter(PARAM_LANGUAGE_CODE, Encoder.encode(Locale.getDefault().getLanguage()));

            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);

            ref.addQueryParameter(PARAM_APP_VERSION, Encoder.encode(packageInfo.versionName));
            ref.addQueryParameter(PARAM_MEMBER_ID, Encoder.encode(memberId));

            // SDKバージョンの付与
            ref.addQueryParameter(PARAM_SDK_VERSIOM, Encoder.encode(PARAM_SDK_VERSIOM_VALUE));

            // DEVICE IDの種類をメタデータから取得
            GrandDevice.DeviceId deviceIdType = GrandDevice.getDeviceIdType(context);

            // Exactly one udidType is added per branch; the "all" branch labels it as
            // advertisingId and additionally sends all six individual IDs.
            if (GrandDevice.DeviceId.imei.equals(deviceIdType)) {
                // メタデータに"IMEI"が指定されていた場合
                ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.imei.getText()));

            } else if (GrandDevice.DeviceId.uuid.equals(deviceIdType)) {
                // メタデータに"UUID"が指定されていた場合
                ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.uuid.getText()));

            } else if (GrandDevice.DeviceId.androidId.equals(deviceIdType)) {
                // メタデータに"AndroidID"が指定されていた場合
                ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.androidId.getText()));

            } else if (GrandDevice.DeviceId.macAddress.equals(deviceIdType)) {
                // メタデータに"MacAddress"が指定されていた場合
                ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.macAddress.getText()));

            } else if (GrandDevice.DeviceId.odin.equals(deviceIdType)) {
                // メタデータに"ODIN"が指定されていた場合
                ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.odin.getText()));

            } else if (GrandDevice.DeviceId.advertisingId.equals(deviceIdType)) {
                // メタデータに"AdvertisingId"が指定されていた場合
                ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.advertisingId.getText()));

            } else if (GrandDevice.DeviceId.all.equals(deviceIdType)) {
                
                // With "all", the udidType label is the advertising ID text even though every ID
                // type follows.
                ref.addQueryParameter(PARAM_UDID_TYPE, Encoder.encode(GrandDevice.DeviceId.advertisingId.getText()));

                // メタデータに"ALL"が指定されていた場合
                ref.addQueryParameter(PARAM_DEVICE_ID_IMEI, 
                                        Encoder.encode(GrandDevice.getImei(context)));
                ref.addQueryParameter(PARAM_DEVICE_ID_UUID, 
                                        Encoder.encode(GrandDevice.getUuid(context)));
                ref.addQueryParameter(PARAM_DEVICE_ID_ANDROID_ID, 
                                        Encoder.encode(GrandDevice.getAndroidId(context)));
                ref.addQueryParameter(PARAM_DEVICE_ID_MAC_ADDRESS, 
                                        Encoder.encode(GrandDevice.getMacAddress(context)));
                ref.addQueryParameter(PARAM_DEVICE_ID_ODIN, 
                                        Encoder.encode(GrandDevice.getOdin(context)));
                ref.addQueryParameter(PARAM_DEVICE_ID_ADVERTISING_ID, 
                                        Encoder.encode(GrandDevice.getAdvertisingId(context)));
            } else {

                // ADVERTISING ID (デフォルト)
                ref.addQueryParameter(PARAM_UDID_TYPE, GrandDevice.DeviceId.advertisingId.getText());
            }

            // Tells the server whether device IDs were hashed, as the on/off text from
            // BooleanSupport.
            ref.addQueryParameter(PARAM_UDID_HASH, 
                                    Encoder.encode(BooleanSupport.toStringOnOff(GrandDevice.isHash(context))));
            
            // アトバタイジングIDだけは、ALLの場合を除いて常に設定
            if (!GrandDevice.DeviceId.all.equals(deviceIdType)) {
                 // Together with the "all" branch this puts advertisingId into the query exactly
                 // once for every ID type.
                 ref.addQueryParameter(PARAM_DEVICE_ID_ADVERTISING_ID, 
                                    Encoder.encode(GrandDevice.getAdvertisingId(context)));
            }

            // Extra values are added as given, not encoded here; getTrackParameterMap encodes its
            // value before it arrives.
            if (addParameter != null) {
                for (String paramName : addParameter.keySet()) {
                    ref.addQueryParameter(paramName, addParameter.get(paramName));
                }
            }

            // A number from 0 to 999 makes otherwise identical requests differ in their encrypted
            // query.
            ref.addQueryParameter(PARAM_RANDOM, String.valueOf(new Random().nextInt(1000)));

            // The whole inner query is encrypted, Base64-encoded and then URL-encoded into one
            // value.
            reference.addQueryParameter(PARAM_AES, Encoder.encode(Crypto.encryptAesWithBase64(ref.getQueryString())));

            return reference;
            
        } catch (PackageManager.NameNotFoundException e) {
            // Only getPackageInfo throws NameNotFoundException here; it is rethrown unchecked
            // without the cause.
            throw new RuntimeException("アプリのバージョン取得に失敗しました");
        }
	}

	/**
	 * トラッキングパラメータのMap変換
	 * @param key キー
	 * @param value 値
	 * @return パラメータ
	 */
	private Map<String, String> getTrackParameterMap(final String key, final String value) {
	    Map<String, String> parameter = new HashMap<String, String>();
	    // The value is encoded here because creatReference adds extra parameters without encoding
	    // them.
	    parameter.put(key, Encoder.encode(value));
	    return parameter;
	}
	
    /**
     * 受注パラメータのMap変換
     * @param total 合計金額
     * @param orderDetail 受注詳細
     * @return パラメータ
     */
	private Map<String, String> getOrderMap(int total, GrandOrderDetail orderDetail) {

	    Map<String, String> parameter = new HashMap<String, String>();
	    // Total is sent as its decimal string, for example 1500 becomes "1500".
	    parameter.put(PARAM_TOTAL, String.valueOf(total));
	    parameter.put(PARAM_MIN_ORDER_DETAIL, orderDetail.getParameterValeu());
	    return parameter;
	}
	
	/**
	 * リファラパラメータのMap変換
	 * @return パラメータ、リファラが無い場合はnull
	 */
	private Map<String, String> getReferrerMap() {

		SharedPreferences prefs = MetaDataProxy.getPreferences(context);

		String val = prefs.getString("Referrer", "");
		// The empty default makes a missing "Referrer" entry return null, so callers add no
		// referrer parameter.
		if (val == null || val.length() == 0) {
			return null;
		}

		// Example: stored referrer "utm_source=x" gives publisherKey = encoded
		// "referrer=utm_source=x".
		return getTrackParameterMap(PARAM_PUBLISHER_KEY, "referrer=" + prefs.getString("Referrer", ""));
	}

    /**
     * サーバからのレスポンスのJSON解析
     * @param response サーバからのレスポンス
     * @return BROWSER OPEN
     */
    private boolean isJsonParseBrowserOpen(String response) {

        boolean browserOpen = false;
        
        SharedPreferences prefs = MetaDataProxy.getPreferences(context);
        
        // Null or empty responses, including blocked sends, mean no browser and leave the stored
        // packet status unchanged.
        if (response == null || response.length() == 0) {
           return browserOpen;
        }
        
        JSONObject json;
        try {
            // Both keys are required; if either is missing, JSONException is caught, nothing is
            // stored and false is returned.
            json = new JSONObject(response);
            String statusText = json.getString("browserOpenStatus");
            String packetStatusText = json.getString("packetStatus");

            // The packet status is saved before checking the browser status, so it governs the
            // next send whichever way this reply goes.
            prefs.edit().putString(PACKET_STATUS, packetStatusText).commit();


            // Only the exact name of BrowserStatus.active opens the browser; any other value
            // returns false.
            if (BrowserStatus.active.name().equals(statusText)) {
                browserOpen = true;
            }
            
        } catch (JSONException e) {
            Logger.error(Service.name.getText() + " JSON", "JOSN PARSEに失敗しました。", e);
        }
        return browserOpen;
    }
}
