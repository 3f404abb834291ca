package jp.jalvevik.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.calvotor.jalvevik.unity.JalveVikUnityPlugin;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import stubs.adsapi.AdsApiServer;

/**
 * Test helpers: one ads API stand-in per test JVM, a reset of the SDK's process-wide state by
 * reflection, and waiting on the main looper.
 */
public final class SdkTestSupport {

	private static AdsApiServer server;

	private SdkTestSupport() {
	}

	public static synchronized AdsApiServer server() throws Exception {
		if (server == null) {
			server = new AdsApiServer(new File("stubs/data/ads-api.json"));
			System.setProperty("jalvevik.api.base_url", server.baseUrl());
		}
		return server;
	}

	/** Clears the SDK's static state, as a new process would have it. */
	public static void reset() throws Exception {
		for (Class<?> c : new Class<?>[] {JalveVik.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, f.getType() == boolean.class ? Boolean.FALSE : null);
				}
			}
		}
		for (Class<?> c : new Class<?>[] {JalveVikConnect.class, JalveVikDataManager.class,
				ApiRequestBuilder.class, UidProvider.class}) {
			setStatic(c, "instance", null);
		}
		setStatic(JalveVikConnect.class, "connectTask", null);
		synchronized (UnityPlayer.messages) {
			UnityPlayer.messages.clear();
		}
	}

	/** A plug-in as Unity constructs it, on a new activity, with the SDK's state cleared. */
	public static JalveVikUnityPlugin newPlugin() throws Exception {
		reset();
		return new JalveVikUnityPlugin(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
	}

	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Runs the main looper until the condition holds, for at most ten seconds; each round moves
	 * the clock on by a tenth of a second, so that the SDK's timeouts come.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** Whether the last availability message for the zone says available. */
	public static boolean available(String zoneId) {
		boolean available = false;
		for (JSONObject m : messages("OnVideoAvailabilityChange")) {
			if (m.optString("zoneId").equals(zoneId)) {
				available = m.optBoolean("available");
			}
		}
		return available;
	}

	/** The messages sent to Unity under this method name, as JSON. */
	public static List<JSONObject> messages(String method) {
		List<JSONObject> found = new ArrayList<>();
		synchronized (UnityPlayer.messages) {
			for (String[] m : UnityPlayer.messages) {
				if (m[1].equals(method)) {
					try {
						found.add(new JSONObject(m[2]));
					} catch (Exception e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		return found;
	}
}
