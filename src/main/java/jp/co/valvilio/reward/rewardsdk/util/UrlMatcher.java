package jp.co.valvilio.reward.rewardsdk.util;

import android.net.Uri;

import jp.co.valvilio.reward.rewardsdk.config.core.ConfigManager;

/**
 * Tells the reward server's pages and the whitelisted hosts' pages from others.
 */
public final class UrlMatcher {

    private UrlMatcher() {
    }

    /**
     * @return true when the URL lies under the setting rewardhost
     */
    public static boolean matchesRewardUrl(String url) {
        String host = ConfigManager.getInstance().getValue("rewardhost");
        return url != null && !host.isEmpty() && url.startsWith(host);
    }

    /**
     * @return true when the URL's host is one of the setting rewardwhitelist
     */
    public static boolean matchesWhitelistUrl(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        for (String allowed : ConfigManager.getInstance().getValue("rewardwhitelist").split(",")) {
            if (allowed.trim().equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }
}
