/*
 * Keeps notification text and a wait time in static fields, starts or flags NotifyIntentService,
 * and posts a notification that reopens the activity named by charClassName. setNotificationConfig
 * stores the texts that sendNotification reads later, so sendNotification called first shows
 * single-space placeholders. The wait time is also copied into NotifyIntentService. startService
 * and stopService toggle that service's shared shouldContinue flag.
 */
package jp.co.obnonix.nx.notification;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class LocalNotificationAndroid {
	static String		charAppName			= "com.ObnoNix.NobuMakyu";
	/**
	 * Loaded by name when a notification is sent; tapping the notification launches this activity.
	 */
	static String		charClassName		= "com.unity3d.player.UnityPlayerNativeActivity";
	static CharSequence	charTicker			= " ";
	static CharSequence	charContentTitle	= " ";
	static CharSequence	charContentText		= " ";
	public static int	iNotificationWaitTime	= 0;

	public void setNotificationConfig(CharSequence _charTicker,
			CharSequence _charContentTitle, CharSequence _charContentText,
			int _iWaitTime) {
		charTicker = _charTicker;
		charContentTitle = _charContentTitle;
		charContentText = _charContentText;
		iNotificationWaitTime = _iWaitTime;
		// Copies the wait time into the service's own static setting as well.
		NotifyIntentService
				.setNotificationWaitTime(iNotificationWaitTime);
		Log.i("n201X", "@@@@@ setNotificationConfig()");
	}

	public void startService() {
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();

		// Set before the service starts, so a fresh start sees true.
		NotifyIntentService.shouldContinue = true;
		activity.startService(new Intent(context, NotifyIntentService.class));
		Log.i("n201X", "@@@@@ startService()");

		ActivityManager mgr = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// At most ten running tasks, read only to log their top activities.
		List<ActivityManager.RunningTaskInfo> taskInfo = mgr
				.getRunningTasks(10);

		for (ActivityManager.RunningTaskInfo info : taskInfo) {
			Log.i("n201X", info.topActivity.getPackageName() + "    "
					+ info.topActivity.getClassName());
		}
	}

	/**
	 * Only clears the flag; Context.stopService is not called here.
	 */
	public void stopService() {
		NotifyIntentService.shouldContinue = false;
		Log.i("n201X", "@@@@@ stopService()");
	}

	public void sendNotification() {
		Log.i("n201X", "START sendNotification()");
		Activity activity = UnityPlayer.currentActivity;
		Context context = activity.getApplicationContext();

		Class<?> cls = null;
		try {
			cls = activity.getClassLoader().loadClass(charClassName);
		} catch (ClassNotFoundException e2) {
			e2.printStackTrace();
			// If the class is missing, nothing is posted.
			return;
		}

		// Math.random() is in [0,1), so this gives 1 to 10000; e.g. 0.42 gives 4201. Different IDs
		// keep earlier notifications, though two can collide and replace each other.
		int nNotificationID = (int) (Math.random() * 10000) + 1;

		Intent intent = new Intent(context, cls);
		// REORDER_TO_FRONT brings an existing instance of the activity forward instead of starting
		// a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, updated in place.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		PackageManager packageManager = context.getPackageManager();

		ApplicationInfo ai = null;
		try {
			ai = packageManager.getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		int ai_icon = ai.icon;

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
				ai_icon);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setContentIntent(contentIntent);
		builder.setTicker(charTicker);
		builder.setContentTitle(charContentTitle);
		builder.setContentText(charContentText);
		// The app's own icon serves as both the small and the large icon.
		builder.setSmallIcon(ai_icon);
		builder.setLargeIcon(largeIcon);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_LIGHTS
				| Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		// Auto-cancel removes the notification when it is tapped.
		builder.setAutoCancel(true);

		NotificationManager manager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(nNotificationID, builder.build());

		Log.i("n201X", "END sendNotification()");
	}

}
