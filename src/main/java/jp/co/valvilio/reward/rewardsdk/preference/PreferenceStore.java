package jp.co.valvilio.reward.rewardsdk.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own preferences: the app code that the server last accepted.
 */
public final class PreferenceStore {

    static final String NAME = "jp.co.valvilio.rewardsdk";
    private static final String APPCODE = "appcode";

    private PreferenceStore() {
    }

    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the app code last saved, or null
     */
    public static String getAppCode(Context context) {
        return preferences(context).getString(APPCODE, null);
    }

    public static void setAppCode(Context context, String appCode) {
        preferences(context).edit().putString(APPCODE, appCode).apply();
    }
}
