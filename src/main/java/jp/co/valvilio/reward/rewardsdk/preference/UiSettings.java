package jp.co.valvilio.reward.rewardsdk.preference;

import android.content.Context;

/**
 * Whether the SDK shows its own UI (its notice of an achievement), kept in the SDK's preferences
 * so that the next session starts with it.
 */
public final class UiSettings {

    private static final String UI_ENABLED = "uienabled";

    private UiSettings() {
    }

    public static void setUiEnabled(Context context, boolean uiEnabled) {
        PreferenceStore.preferences(context).edit().putBoolean(UI_ENABLED, uiEnabled).apply();
    }

    public static boolean isUiEnabled(Context context) {
        return PreferenceStore.preferences(context).getBoolean(UI_ENABLED, false);
    }
}
