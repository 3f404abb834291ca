package jp.co.valvilio.reward.rewardsdk.manager;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Holds the app code that the app registered: the one that it wrote to the default preferences
 * under jp.co.valvilio.rewardsdk.appcode.
 */
public class AppCodeHelper {

    private static final String APPCODE_KEY = "jp.co.valvilio.rewardsdk.appcode";
    private static AppCodeHelper sInstance;
    private String mAppCode = "";

    public static synchronized AppCodeHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppCodeHelper();
        }
        return sInstance;
    }

    private AppCodeHelper() {
    }

    /**
     * Reads the app code from the default preferences.
     */
    public void register(Context context) {
        mAppCode = PreferenceManager.getDefaultSharedPreferences(context).getString(APPCODE_KEY, "");
    }

    /**
     * @return the registered app code, or "" before one is registered
     */
    public String getAppCode() {
        return mAppCode;
    }

    /**
     * @return false for no app code or a blank one; whether the server knows it is its own answer
     */
    public static boolean isValidAppCode(String appCode) {
        return appCode != null && !appCode.trim().isEmpty();
    }
}
