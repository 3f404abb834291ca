/*
 * Lets the Unity side ask for one Android runtime permission and reports the outcome to the
 * "GameController" object through UnitySendMessage. requestPermission answers OnPermit at once
 * when the permission is already held. Otherwise it shows a dialog whose button calls
 * requestInside. requestInside either shows the system prompt or, once the user has refused for
 * good, sends NotPermit and opens the app's settings page. A per-permission flag in the
 * "PermissionGranter" preferences records whether the prompt has been shown before.
 */
package jp.co.obnonix.Nobu201X_Test;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ContextThemeWrapper;

import com.unity3d.player.UnityPlayer;

public class PermissionGranter {
	/**
	 * Entry point from Unity; when the permission is missing, nothing is requested until the user
	 * taps the dialog button.
	 */
	public static void requestPermission(String permissionName) {
		if (!hasPermission(permissionName)) {
			showRationaleMessage(permissionName);
		}
		else {
			UnityPlayer.UnitySendMessage("GameController", "OnPermit", permissionName);
		}
	}
	
	@TargetApi(android.os.Build.VERSION_CODES.M)
	public static void requestInside(String permissionName) {
		Activity activity = UnityPlayer.currentActivity;

		// The system prompt asks on the first request, and again while the rationale check is true.
		// When this is false, the app reports NotPermit and sends the user to the settings screen instead.
		SharedPreferences asked = activity.getSharedPreferences("PermissionGranter", Context.MODE_PRIVATE);
		// On the first call the stored flag is absent, so getBoolean returns false and isShow is
		// true whatever the rationale check says.
		boolean isShow = !asked.getBoolean(permissionName, false) || activity.shouldShowRequestPermissionRationale(permissionName);
		
		if(!isShow) {
			//一度拒否した場合の処理
			//設定アプリが呼び出される
			UnityPlayer.UnitySendMessage("GameController", "NotPermit", permissionName);
			OpenSettings();
		}
		else {
 			//requestPermissionsを実行
			asked.edit().putBoolean(permissionName, true).apply();
			// The flag is saved before prompting, so every later call depends on
			// shouldShowRequestPermissionRationale; the request code is always 0.
			activity.requestPermissions(new String[]{permissionName},0);
		}
	}

	public static boolean hasPermission(String permissionName)
	{	
		// Below Android M, permissions are granted at install time, so true is returned without
		// checking.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
		{
			Activity activity = UnityPlayer.currentActivity;
			Context ctx = activity.getApplicationContext();

			int result = ctx.checkCallingOrSelfPermission(permissionName);
			if (result == PackageManager.PERMISSION_GRANTED) 
			{
				return true;
			}
			return false;
		}

		return true;
	}

	public static void OpenSettings() {
		Activity activity = UnityPlayer.currentActivity;

		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK opens the settings screen in its own task, outside the game's activity stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	public static void showRationaleMessage(final String permissionName) {
		final Activity activity = UnityPlayer.currentActivity;

		// The dialog is built on the activity's UI thread, where views must be created.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
						activity, android.R.style.Theme_Material_Light_Dialog));

				// Not cancelable, so only the button closes the dialog, and closing it always
				// continues to requestInside.
				builder.setMessage("ゲームデータを保存する必要があるため、権限を許可してください")
				.setCancelable(false)
				.setPositiveButton("Close",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						requestInside(permissionName);
					}

				})
				.show();
			}
		});
	}
}
