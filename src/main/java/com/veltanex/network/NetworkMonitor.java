/*
 * Tracks device connectivity from system connectivity broadcasts and reports changes to one
 * registered listener. onReceive classifies the current network through getNetworkInfo, which
 * wraps the provider call and turns its failures into null. It then compares the connected flag
 * with the stored one and calls the listener only when that flag flips. isWifi and isMobile are
 * one-shot checks that use the same lookup. Register the receiver with connectivityFilter and set
 * the listener before broadcasts arrive.
 */
package com.veltanex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.veltanex.logger.SugarDebugLogger;
import com.sdk.network.NetworkInfoProvider;

public class NetworkMonitor extends BroadcastReceiver {

	public static enum NetworkType {
		NONE,
		WIFI,
		MOBILE,
		ERROR
	}

	public static interface ConnectivityListener {
		public void onConnectivityChanged(NetworkType type);
	}

	/**
	 * Last reported state, which starts false: a first broadcast showing a connection notifies the
	 * listener, while a first broadcast showing none does not.
	 */
	private boolean connected;
	public ConnectivityListener listener;

	public static final IntentFilter connectivityFilter = new IntentFilter(
			ConnectivityManager.CONNECTIVITY_ACTION);

	@Override
	public void onReceive(Context context, Intent intent) {

		boolean connected = true;
		NetworkType type = NetworkType.NONE;

		try {
			NetworkInfo info = NetworkMonitor.getNetworkInfo(context);
			if (null != info && info.getType() == ConnectivityManager.TYPE_WIFI
					&& info.isConnected()) {
				type = NetworkType.WIFI;
			} else if (null != info && info.isConnected()) {
				// Any connected network that is not Wi-Fi counts as mobile
				type = NetworkType.MOBILE;
			} else {
				type = NetworkType.NONE;
				connected = false;
			}
		} catch (Exception e) {
			type = NetworkType.ERROR;
			connected = false;
		}

		// Only connected/disconnected flips are reported, so a switch from Wi-Fi to mobile, or
		// from NONE to ERROR, leaves the flag unchanged and fires nothing.
		if (connected != this.connected) {
			this.connected = connected;
			if (null != this.listener) {
				this.listener.onConnectivityChanged(type);
			}
		}
	}

	public static NetworkInfo getNetworkInfo(Context context) {
		NetworkInfo info = null;
		try {
			info = NetworkInfoProvider.getNetworkInfo(context);
		} catch (Exception e) {
			SugarDebugLogger.d(e.getMessage());
		}
		return info;
	}

	public static boolean isWifi(Context context) {
		boolean result = false;
		NetworkInfo info = getNetworkInfo(context);
		if (null != info) {
			result = info.isConnected()
					&& info.getType() == ConnectivityManager.TYPE_WIFI;
		}
		return result;
	}

	public static boolean isMobile(Context context) {
		boolean result = false;
		NetworkInfo info = getNetworkInfo(context);
		if (null != info) {
			result = info.isConnected()
					&& info.getType() == ConnectivityManager.TYPE_MOBILE;
		}
		return result;
	}

	public void setListener(ConnectivityListener list) {
		this.listener = list;
	}

}
