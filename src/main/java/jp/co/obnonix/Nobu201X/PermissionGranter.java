/*
 * Runs the runtime-permission flow for Unity and reports results to GameController.
 * requestPermission answers OnPermit at once when the permission is held. Otherwise it shows an
 * uncancelable dialog whose button calls requestInside, which either triggers the system prompt
 * or, once a refusal looks permanent, sends NotPermit and opens the app's settings page. A private
 * SharedPreferences file records, per permission, whether the prompt has been shown. Every method
 * reads UnityPlayer.currentActivity, so an activity must be current.
 */
package jp.co.obnonix.Nobu201X;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.ContextThemeWrapper;

import com.unity3d.player.UnityPlayer;

public class PermissionGranter {

    public static void requestPermission(final String permissionName) {
        if (hasPermission(permissionName)) {
            UnityPlayer.UnitySendMessage("GameController", "OnPermit", permissionName);
        } else {
            showRationaleMessage(permissionName);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestInside(final String permissionName) {
        Activity activity = UnityPlayer.currentActivity;
        // The system prompt asks on the first request, and again while the rationale check is true;
        // once the user has refused for good, this sends the user to app settings and reports NotPermit.
        SharedPreferences asked = activity.getSharedPreferences("PermissionGranter", Context.MODE_PRIVATE);
        if (!asked.getBoolean(permissionName, false) || activity.shouldShowRequestPermissionRationale(permissionName)) {
            // The flag is written before prompting, so it stays true whatever the user answers.
            asked.edit().putBoolean(permissionName, true).apply();
            final String[] permissions = new String[]{permissionName};
            // Request code 0 is used for every permission, and this class sends nothing to Unity
            // about the grant outcome.
            activity.requestPermissions(permissions, 0);
        } else {
            UnityPlayer.UnitySendMessage("GameController", "NotPermit", permissionName);
            OpenSettings();
        }
    }

    public static boolean hasPermission(final String permissionName) {
        boolean result = true;
        // Below Android M, permissions are granted at install, so true is returned without
        // checking; requestInside is therefore reached only on M or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = UnityPlayer.currentActivity;
            Context context = activity.getApplicationContext();
            if (context.checkCallingOrSelfPermission(permissionName) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }
        return result;
    }

    public static void OpenSettings() {
        Activity activity = UnityPlayer.currentActivity;
        // The package: URI selects this app's details page, and NEW_TASK starts the settings
        // screen as its own task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void showRationaleMessage(final String permissionName) {
        final Activity activity = UnityPlayer.currentActivity;
        // Dialogs must be built on the UI thread, so the work is posted there.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(new ContextThemeWrapper(activity, android.R.style.Theme_Material_Light_Dialog))
                        .setMessage("ゲームデータを保存する必要があるため、権限を許可してください")
                        .setCancelable(false)
                        .setPositiveButton("Close", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestInside(permissionName);
                            }

                        }).show();
            }
        });
    }
}
