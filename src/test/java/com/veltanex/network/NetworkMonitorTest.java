/*
 * Drives a NetworkMonitor receiver through Robolectric: each step swaps the shadowed active
 * network, broadcasts a connectivity change and runs the main looper, then the test checks which
 * NetworkType values the listener heard.
 */
package com.veltanex.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The connectivity receiver tells its listener only when the connected state flips. */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	/**
	 * A null type leaves no active network, which the final assertion expects to be heard as NONE.
	 */
	private void network(Integer type) {
		shadowOf(manager).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// Idling the main looper delivers the broadcast, so the receiver has run before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tellsTheListenerWhenTheConnectedStateFlips() {
		NetworkMonitor monitor = new NetworkMonitor();
		List<NetworkMonitor.NetworkType> heard = new ArrayList<>();
		monitor.setListener(heard::add);
		context.registerReceiver(monitor, NetworkMonitor.connectivityFilter);

		network(ConnectivityManager.TYPE_WIFI);
		assertTrue(NetworkMonitor.isWifi(context));
		// Wifi to mobile keeps the device connected, so no listener call is expected for this
		// step.
		network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(NetworkMonitor.isMobile(context));
		assertFalse(NetworkMonitor.isWifi(context));
		network(null);
		network(ConnectivityManager.TYPE_MOBILE);

		// Four changes give three events: WIFI, then NONE on losing the network, then MOBILE on
		// reconnecting; the wifi-to-mobile step stays silent.
		assertEquals(List.of(NetworkMonitor.NetworkType.WIFI, NetworkMonitor.NetworkType.NONE,
				NetworkMonitor.NetworkType.MOBILE), heard);
	}
}
