package jp.co.obnonix.nx.notification;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

/**
 * Started by LocalNotificationAndroid.startService, which sets shouldContinue: waits the configured
 * time in seconds, then posts the configured notification unless stopService has cleared
 * shouldContinue since.
 */
public class NotifyIntentService extends IntentService {

	public static volatile boolean shouldContinue = true;
	private static int iNotificationWaitTime = 0;

	public NotifyIntentService() {
		super("NotifyIntentService");
	}

	public static void setNotificationWaitTime(int waitTime) {
		iNotificationWaitTime = waitTime;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Thread.sleep(iNotificationWaitTime * 1000L);
		} catch (InterruptedException e) {
			shouldContinue = false;
		}
		if (shouldContinue) {
			new LocalNotificationAndroid().sendNotification();
		}
		Log.i("n201X", "@@@@@ NotifyIntentService done, posted: " + shouldContinue);
	}
}
