/* Stand-in for the nend ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package net.nend.android;

public final class BuildConfig {
    public static final String VERSION_NAME = "5.0.0-standin";
}
