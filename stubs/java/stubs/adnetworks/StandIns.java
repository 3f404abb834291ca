/*
 * Shared by the ad-network stand-ins in stubs/ (nend, maio, Glossom, AdColony, AppLovin: ad
 * services, not rebuilt here). They have an ad for the zones that stubs/data/ad-networks.json
 * lists, and none for any other zone, and answer their listeners later, on the main looper.
 */
package stubs.adnetworks;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;

public final class StandIns {

    private static JSONObject data;

    private StandIns() {
    }

    public static synchronized JSONObject data() {
        if (data == null) {
            try {
                File file = new File(System.getProperty("stubs.adnetworks.data", "stubs/data/ad-networks.json"));
                data = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            } catch (Exception e) {
                throw new IllegalStateException("ad networks' data file", e);
            }
        }
        return data;
    }

    /** Whether the list under this key holds the zone. */
    public static boolean listed(String key, String zone) {
        JSONArray zones = data().optJSONArray(key);
        for (int i = 0; zones != null && i < zones.length(); i++) {
            if (zones.optString(i).equals(zone)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the answer on the main looper after the load time. */
    public static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).postDelayed(answer, data().optLong("load_millis", 1000));
    }
}
