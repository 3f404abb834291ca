/*
 * Stand-in for the Glossom ad SDK (an ad service, not rebuilt here): see stubs.adnetworks.StandIns.
 * A zone has an ad when the data file lists it under "gpa".
 */
package com.veltanex.sdk;

import android.app.Activity;

import com.veltanex.listener.VeltaNexAdAvailabilityListener;
import com.veltanex.listener.VeltaNexAdListener;
import com.veltanex.listener.VeltaNexAdRewardListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubs.adnetworks.StandIns;

public final class VeltaNex {

    private static final Set<String> ready = new HashSet<>();
    private static final List<VeltaNexAdAvailabilityListener> availabilityListeners = new ArrayList<>();
    private static VeltaNexAdRewardListener rewardListener;

    private VeltaNex() {
    }

    public static String getSdkVersion() {
        return "2.0.0-standin";
    }

    /**
     * Device ids given here are dropped, so which zones have an ad depends only on the data file.
     */
    public static void addTestDevice(String deviceId) {
    }

    public static void configure(Activity activity, String userId, String appId, String[] zoneIds) {
        for (String zoneId : zoneIds) {
            load(zoneId);
        }
    }

    private static void load(String zoneId) {
        StandIns.later(() -> {
            if (StandIns.listed("gpa", zoneId)) {
                ready.add(zoneId);
                availability(zoneId, true);
            }
        });
    }

    private static void availability(String zoneId, boolean available) {
        for (VeltaNexAdAvailabilityListener l : new ArrayList<>(availabilityListeners)) {
            l.onVeltaNexAdAvailabilityChange(zoneId, available);
        }
    }

    public static void addAdAvailabilityListener(VeltaNexAdAvailabilityListener listener) {
        availabilityListeners.add(listener);
    }

    public static void setAdRewardListener(VeltaNexAdRewardListener listener) {
        rewardListener = listener;
    }

    public static boolean isReady(String zoneId) {
        return ready.contains(zoneId);
    }

    public static void showRewardVideo(String zoneId, VeltaNexAdListener listener) {
        show(zoneId, listener, true);
    }

    public static void showVideo(String zoneId, VeltaNexAdListener listener) {
        show(zoneId, listener, false);
    }

    private static void show(String zoneId, VeltaNexAdListener listener, boolean rewarded) {
        if (!ready.remove(zoneId)) {
            return;
        }
        availability(zoneId, false);
        // No video plays here: start, reward (always a success) and close all fire in one delayed
        // callback, and then the zone loads again.
        StandIns.later(() -> {
            listener.onVeltaNexVideoStart(zoneId);
            if (rewarded && rewardListener != null) {
                rewardListener.onVeltaNexAdReward(new VeltaNexAdReward(true));
            }
            listener.onVeltaNexVideoClose(zoneId);
            load(zoneId);
        });
    }
}
