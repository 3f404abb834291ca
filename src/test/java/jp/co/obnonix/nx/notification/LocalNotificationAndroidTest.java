/*
 * Drives LocalNotificationAndroid the way Unity calls it: setNotificationConfig, then startService
 * and stopService. Robolectric only records a started service, so runNotifyService takes the
 * recorded intent and runs NotifyIntentService.onHandleIntent on a worker thread, and the test
 * joins it. The posted notifications are read back through the NotificationManager's shadow.
 */
package jp.co.obnonix.nx.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The notification plug-in as Unity calls it: config, start of the notify service, the post. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationAndroidTest {

	private Activity activity;
	private NotificationManager manager;
	/**
	 * JUnit builds a new test instance per test, so each test gets a new plug-in.
	 */
	private final LocalNotificationAndroid plugin = new LocalNotificationAndroid();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Runs the intent that the plug-in last started the service with, as the service's worker. */
	private Thread runNotifyService() {
		// getNextStartedService takes one intent off the recorded queue, so each startService call
		// needs exactly one runNotifyService call.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(NotifyIntentService.class.getName(), started.getComponent().getClassName());
		NotifyIntentService service = Robolectric.buildService(NotifyIntentService.class, started).create().get();
		// onHandleIntent runs on its own thread, not the test thread; callers join the returned
		// thread before checking notifications.
		Thread worker = new Thread(() -> service.onHandleIntent(started));
		worker.start();
		return worker;
	}

	@Test
	public void theStartedServicePostsTheConfiguredNotification() throws Exception {
		plugin.setNotificationConfig("ticker!", "Title", "Come back", 0);
		plugin.startService();
		runNotifyService().join();

		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		Notification n = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("ticker!", n.tickerText.toString());
		assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Come back", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The small icon is the application's own icon, and the next check makes sure it is a real
		// resource rather than 0.
		assertEquals(activity.getApplicationInfo().icon, n.getSmallIcon().getResId());
		assertTrue(n.getSmallIcon().getResId() != 0);
		// Tapping the notification opens UnityPlayerNativeActivity.
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerNativeActivity.class.getName(), opens.getComponent().getClassName());
	}

	@Test
	public void stopServiceAtOnceAfterTheStartPostsNothingAndANewStartPostsAgain() throws Exception {
		plugin.setNotificationConfig("t", "Title", "Text", 1);
		plugin.startService();
		// A stop right after the start makes the run of the recorded intent post nothing, and the
		// next start and run post exactly one notification.
		plugin.stopService();
		runNotifyService().join();
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

		plugin.startService();
		runNotifyService().join();
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
	}
}
