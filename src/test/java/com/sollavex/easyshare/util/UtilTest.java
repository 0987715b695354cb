/*
 * Robolectric tests that call Util's helpers on a plain activity and check the dialogs, toasts,
 * Wi-Fi state and started activities they leave behind. The click helper idles the main looper so
 * that a button's queued handling, such as dismissing the dialog, has run before the next check.
 */
package com.sollavex.easyshare.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;

import com.sollavex.easyshare.R;
import com.sollavex.easyshare.activity.SettingActivity;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Util's helpers, called from an activity. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dialogsAreNotCancelableAndConfirmPutsOkOnTheNegativeButton() {
		AlertDialog alert = Util.showAlertDialog(activity, R.string.alert_title, R.string.msg_wifi_not_enable,
				R.string.alert_msg_03);
		assertTrue(alert.isShowing());
		assertEquals("Alert", shadowOf(alert).getTitle().toString());
		assertEquals("Wi-Fi is off. Turn it on?", shadowOf(alert).getMessage().toString());
		assertEquals("OK", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertFalse(shadowOf(alert).isCancelable());
		click(alert, AlertDialog.BUTTON_POSITIVE);
		assertFalse(alert.isShowing());

		// showConfirmDialog puts the cancel text on the positive button and the confirm text and
		// listener on the negative one, so clicking negative is what sets ok[0].
		boolean[] ok = {false};
		Util.showConfirmDialog(activity, R.string.alert_title, R.string.msg_wifi_not_enable,
				R.string.button_enable, (d, w) -> ok[0] = true, R.string.button_cancel, null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Cancel", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(confirm, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(ok[0]);
	}

	@Test
	public void checkWiFiOffersToEnableWiFiOnlyWhenItIsOff() {
		// With Wi-Fi on, checkWiFi returns false and shows nothing. With Wi-Fi off it returns true
		// and shows a dialog whose negative button, the confirm slot, turns Wi-Fi on.
		wifi.setWifiEnabled(true);
		assertFalse(Util.checkWiFi(activity));
		assertNull(ShadowDialog.getLatestDialog());

		wifi.setWifiEnabled(false);
		assertTrue(Util.checkWiFi(activity));
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void blankInputToastsAndFailsTheMustInputCheck() {
		assertTrue(Util.isBlank(null));
		assertTrue(Util.isBlank(" \t"));
		// A non-blank value passes with no toast. A blank one fails and toasts the given string
		// resource, here the text "Alert".
		assertTrue(Util.mustInputCheck("x", R.string.alert_title, activity));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(Util.mustInputCheck("  ", R.string.alert_title, activity));
		assertEquals("Alert", ShadowToast.getTextOfLatestToast());

		Util.showToast(activity, "hello");
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messageSlotsTakeValuesInOrderAndDropMissingOnes() {
		// connect_info takes two values in order. With only the host given, the port slot is left
		// empty rather than failing.
		assertEquals("On your PC, open ftp://host:21", Util.getMessage(activity, R.string.connect_info, "host", "21"));
		assertEquals("On your PC, open ftp://host:", Util.getMessage(activity, R.string.connect_info, "host"));
	}

	@Test
	public void onlyTaiwaneseChineseIsNotOtherLocale() {
		// The default locale is process-wide, so the test puts back the one it found.
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.TAIWAN);
		assertFalse(Util.isOtherLocale());
		Locale.setDefault(Locale.CHINA);
		assertTrue(Util.isOtherLocale());
		Locale.setDefault(before);
	}

	@Test
	public void changeViewKeepsTheCallerAndNoBackFinishesIt() {
		// changeView starts the page for a result and leaves the caller running, while
		// changeViewNoBack starts it plainly and finishes the caller.
		Util.changeView(activity, SettingActivity.class, new Bundle());
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(activity.isFinishing());

		Util.changeViewNoBack(activity, SettingActivity.class, new Bundle());
		assertEquals(SettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
