/*
 * Produces the device identifier sent as uid in API requests. The source is chosen once per
 * process by manufacturer. It is either the Google advertising ID, read by reflection so Play
 * services stays optional, or Settings.Secure ANDROID_ID. Either value is AES-encrypted and passed
 * through ByteEncoder before use. The advertising result is cached in the singleton, and only a
 * call with isCheckDevice true may fetch it.
 */
package jp.jalvevik.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.jalvevik.sdk.internal.util.ByteEncoder;
import jp.jalvevik.sdk.internal.util.CryptoUtils;
import jp.jalvevik.sdk.internal.util.ErrorLogger;

class UidProvider {

    private static UidProvider instance;

    /**
     * Holds the context from the first getInstance call; later calls with another context reuse
     * this one.
     */
    private Context context;

    private String cachedAdvertisingUid = null;

    // 0: 未判定, 1: 広告ID, 2: ANDROID_ID
    private int uidType = 0;

    private UidProvider(Context context) {
        this.context = context;
    }

    public static synchronized UidProvider getInstance(Context context) {
        if (instance == null) {
            instance = new UidProvider(context);
        }
        return instance;
    }

    /**
     * Returns null when any cipher step fails, so callers treat null as no identifier.
     */
    private static String encrypt(byte[] data, byte[] key) {
        String encodedUid;
        try {
            encodedUid = ByteEncoder.encode(CryptoUtils.getInstance("AES/ECB/PKCS5Padding").encrypt(data, key));
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException
            | InvalidKeyException | BadPaddingException | NoSuchAlgorithmException e) {
            ErrorLogger.error(e.getMessage(), e);
            encodedUid = null;
        }
        return encodedUid;
    }

    public int getUidType() {
        if (uidType == 0) {
            // "Amazon" 以外はすべてGoogle扱いにする
            if (Build.MANUFACTURER.equals("Amazon")) {
                uidType = 2;
            } else {
                uidType = 1;
            }
        }
        ErrorLogger.debug("UID Type: " + uidType);
        return uidType;
    }

    /**
     * The ANDROID_ID path may return null, while the advertising path turns null into an empty
     * string. The default branch is never reached because getUidType returns only 1 or 2.
     */
    public String getUid(boolean isCheckDevice) {
        String uid = null;
        switch (getUidType()) {
            case 2:
                uid = getAndroidIdUid();
                break;
            case 1:
                uid = getAdvertisingIdUid(isCheckDevice);
                if (uid == null) {
                    uid = "";
                }
                break;
            default:
                break;
        }

        return uid;
    }

    public String getAndroidIdUid() {
        String uid = null;
        String androidId =
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            uid = encrypt(androidId.getBytes(), "REPLACE_WITH_KEY".getBytes());
        }
        return uid;
    }

    public String getAdvertisingIdUid(boolean isCheckDevice) {
        String uid = null;
        if (getUidType() != 1) {
            return null; // Not applicable
        }

        // Without a cached value, only a check-device call fetches; other calls return null. A
        // failed fetch leaves the cache empty, so the next check-device call retries. Once cached,
        // the value is returned for either flag.
        if (cachedAdvertisingUid == null) {
            if (isCheckDevice) {
                cachedAdvertisingUid = fetchAdvertisingIdUid();
                if (cachedAdvertisingUid == null) {
                    return uid;
                }
            } else {
                return uid;
            }
        }
        uid = cachedAdvertisingUid;

        return uid;
    }

    private String fetchAdvertisingIdUid() {
        String uid = null;

        try {
            Class<?> aic = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");

            Method getAdvertisingIdInfo =
                aic.getMethod("getAdvertisingIdInfo", Context.class);
            // getAdvertisingIdInfo is static, so it is invoked with a null receiver. Errors it
            // throws arrive wrapped in InvocationTargetException.
            Object adInfo = getAdvertisingIdInfo.invoke(null, context);

            Method getId = adInfo.getClass().getMethod("getId", (Class<?>[]) null);
            Object objId = getId.invoke(adInfo, (Object[]) null);

            // Only a String ID is encrypted; any other result leaves uid null.
            if (objId != null && objId instanceof String) {
                uid = encrypt(((String) objId).getBytes(), "REPLACE_WITH_KEY".getBytes());
            }
        } catch (ClassNotFoundException e) {
            ErrorLogger.warn("Google Play Services SDK not found!");
        } catch (NoSuchMethodException e) {
            ErrorLogger.error("failed to getting advertising id", e);
        } catch (IllegalAccessException e) {
            ErrorLogger.error("failed to getting advertising id", e);
        } catch (InvocationTargetException e) {
            ErrorLogger.error("failed to getting advertising id", e);
        }

        return uid;
    }
}
