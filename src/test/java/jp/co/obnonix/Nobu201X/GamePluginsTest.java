/*
 * Drives the GetURLParam deep-link activity and two PermissionGranter classes under Robolectric.
 * What they send to Unity is read from UnityPlayer.messages, a shared list of {object, method,
 * argument} arrays that setUp clears. COPIES holds both requestPermission methods, so each
 * permission test runs the same steps on each class in turn. The rationale tests reach the dialog
 * by requesting the permission and idling the main looper so the dialog shows. They then press its
 * positive button and idle again so the button's work runs.
 */
package jp.co.obnonix.Nobu201X;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The deep link and both PermissionGranter copies, called as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class GamePluginsTest {

	/**
	 * One permission string is used by every test; the shadows grant it or set its rationale flag.
	 */
	private static final String PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

	private ActivityController<GetURLParam> controller;

	/**
	 * An array of a generic type cannot be created directly, so a raw Consumer array is built and
	 * the unchecked warning suppressed.
	 */
	@SuppressWarnings("unchecked")
	private static final Consumer<String>[] COPIES = new Consumer[] {
		(Consumer<String>) PermissionGranter::requestPermission,
		(Consumer<String>) jp.co.obnonix.Nobu201X_Test.PermissionGranter::requestPermission,
	};

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		controller = Robolectric.buildActivity(GetURLParam.class).setup();
	}

	/**
	 * The whole list is scanned and each match overwrites found, so the argument of the latest
	 * GameController message for the method is returned, or null when there is none.
	 */
	private String lastMessage(String method) {
		String found = null;
		for (String[] m : UnityPlayer.messages) {
			if (m[0].equals("GameController") && m[1].equals(method)) {
				found = m[2];
			}
		}
		return found;
	}

	@Test
	public void aGameDeepLinkReachesUnityAndOthersDoNot() {
		// An https link sends nothing to Unity, while the custom-scheme link is passed on whole,
		// query included.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/x")));
		assertTrue(UnityPlayer.messages.isEmpty());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("Nobu201X://event?id=7")));
		assertEquals("Nobu201X://event?id=7", lastMessage("OnGetURLParam"));
	}

	@Test
	public void aGrantedPermissionAnswersOnPermit() {
		// The permission is granted on the application's shadow, and messages are cleared for each
		// class so lastMessage sees only that class's OnPermit.
		shadowOf(controller.get().getApplication()).grantPermissions(PERMISSION);
		for (Consumer<String> copy : COPIES) {
			UnityPlayer.messages.clear();
			copy.accept(PERMISSION);
			assertEquals(PERMISSION, lastMessage("OnPermit"));
		}
	}

	/** Unity asks for the permission; the user presses the rationale dialog's button. */
	private void pressRationaleButton(Consumer<String> copy) {
		rationaleDialog(copy).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog rationaleDialog(Consumer<String> copy) {
		// Resetting first keeps getLatestAlertDialog from returning a dialog left by the previous
		// class.
		ShadowAlertDialog.reset();
		copy.accept(PERMISSION);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("権限"));
		return dialog;
	}

	@Test
	public void theRationaleButtonAsksTheSystemWhileItMay() {
		// With the rationale flag true, pressing the button must request the permission on the
		// activity built most recently, which is a new one for each class.
		shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
		for (Consumer<String> copy : COPIES) {
			GetURLParam activity = Robolectric.buildActivity(GetURLParam.class).setup().get();
			pressRationaleButton(copy);
			assertEquals(PERMISSION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		}
	}

	@Test
	public void theFirstRequestAsksTheSystemAndLaterOnesOpenThisAppsSettingsWhenItWillNotAsk() {
		shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, false);
		for (Consumer<String> copy : COPIES) {
			// The PermissionGranter preferences are cleared for each class so that its first press
			// counts as a first request.
			controller.get().getSharedPreferences("PermissionGranter", Context.MODE_PRIVATE).edit().clear().commit();
			UnityPlayer.messages.clear();
			pressRationaleButton(copy);
			assertEquals(PERMISSION, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
			assertNull(lastMessage("NotPermit"));
			// With the rationale flag false, the second press sends NotPermit and starts the
			// application-details settings screen for this package.
			pressRationaleButton(copy);
			assertEquals(PERMISSION, lastMessage("NotPermit"));
			Intent settings = shadowOf(controller.get()).getNextStartedActivity();
			assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
			assertEquals("package:jp.co.obnonix.Nobu201X", settings.getData().toString());
		}
	}
}
