/* Stand-in for the Glossom ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns. */
package com.veltanex.listener;

public interface VeltaNexAdListener {
    void onVeltaNexVideoStart(String zoneId);

    void onVeltaNexVideoClose(String zoneId);
}
