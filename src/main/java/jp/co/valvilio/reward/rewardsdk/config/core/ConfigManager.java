package jp.co.valvilio.reward.rewardsdk.config.core;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's settings, read from reward.properties beside this class. A system property
 * "rewardsdk.&lt;key&gt;" overrides a setting.
 */
public class ConfigManager {

    private static ConfigManager sInstance;
    private final Properties mValues = new Properties();

    public static synchronized ConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new ConfigManager();
        }
        return sInstance;
    }

    private ConfigManager() {
        InputStream in = ConfigManager.class.getResourceAsStream("reward.properties");
        try {
            mValues.load(in);
            in.close();
        } catch (IOException | NullPointerException e) {
            Log.e("RakutenReward", "reward.properties could not be read: " + e);
        }
    }

    /**
     * @return the setting, or "" when there is none
     */
    public String getValue(String key) {
        return System.getProperty("rewardsdk." + key, mValues.getProperty(key, ""));
    }

    public Environment getEnvironment() {
        return Environment.valueOf(getValue("environment"));
    }
}
