/*
 * Robolectric tests that drive the settings page through its widgets and check the results in the
 * settings database, in Config's static fields and on the main page. The db field opens the same
 * database file as the pages, so a value typed into a field can be read back at once. The static
 * state the tests change, the owned purchase and Config.adEnable, is reset after each test so the
 * next one starts with ads on and nothing bought.
 */
package com.sollavex.easyshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.sollavex.easyshare.R;
import com.sollavex.easyshare.db.DBHelper;
import com.sollavex.easyshare.util.Config;
import com.sollavex.easyshare.util.Util;
import com.sollavex.iab.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The settings page, its stored values and the no-ads purchase. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

	@After
	public void tearDown() {
		IabHelper.setOwnedSkuForTest(null);
		Config.adEnable = true;
	}

	private static SettingActivity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static EditText field(Activity page, int id) {
		return (EditText) page.findViewById(id);
	}

	private static boolean checked(Activity page, int id) {
		return ((RadioButton) page.findViewById(id)).isChecked();
	}

	/**
	 * Called before open(), so the page built afterwards sees the chosen answer.
	 */
	private static void setWifiDirect(boolean supported) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, supported);
	}

	@Test
	public void newPageShowsWhatTheLastOneStored() {
		setWifiDirect(false);
		// The first page stores each value as it is typed or clicked. The second page is a fresh
		// instance, so it can show them only by loading them back.
		SettingActivity first = open();
		field(first, R.id.maxSizeET).setText("80");
		field(first, R.id.wifiDeviceNameET).setText("Tablet");
		field(first, R.id.saveFolderET).setText("Inbox");
		first.findViewById(R.id.soundPlayEnableRB).performClick();
		first.findViewById(R.id.vibrateEnableRB).performClick();

		SettingActivity page = open();
		assertEquals("80", field(page, R.id.maxSizeET).getText().toString());
		assertEquals("Tablet", field(page, R.id.wifiDeviceNameET).getText().toString());
		assertEquals("Inbox", field(page, R.id.saveFolderET).getText().toString());
		assertTrue(checked(page, R.id.soundPlayEnableRB));
		assertTrue(checked(page, R.id.vibrateEnableRB));
		// without Wi-Fi Direct the module is on and its row hidden
		assertTrue(checked(page, R.id.wifiTransEnableRB));
		assertEquals(View.GONE, page.findViewById(R.id.wifiTransLL).getVisibility());
	}

	@Test
	public void maxSizeIsStoredAndEmptyBecomes50() {
		// Setting the text fires the page's listener at once: 120 is stored, and an empty field is
		// rewritten to 50 and 50 is stored.
		EditText maxSize = field(open(), R.id.maxSizeET);
		maxSize.setText("120");
		assertEquals(120, db.getTransMaxSize());
		maxSize.setText("");
		assertEquals("50", maxSize.getText().toString());
		assertEquals(50, db.getTransMaxSize());
	}

	@Test
	public void deviceNameIsStoredAndEmptyBecomesDefaultWhenFocusLeaves() {
		setWifiDirect(false);
		SettingActivity page = open();
		EditText name = field(page, R.id.wifiDeviceNameET);
		name.setText("Phone");
		assertEquals("Phone", db.getDeviceName());
		// While the field has focus, an empty name is stored as empty. Only when focus moves to
		// the max-size field is the default name written to both the field and the database.
		name.requestFocus();
		name.setText("");
		assertEquals("", db.getDeviceName());
		field(page, R.id.maxSizeET).requestFocus();
		String defaultName = page.getString(R.string.device_default_name);
		assertEquals(defaultName, name.getText().toString());
		assertEquals(defaultName, db.getDeviceName());
	}

	@Test
	public void saveFolderIsStoredForTheReceiverAndBlankBecomesDefault() {
		EditText folder = field(open(), R.id.saveFolderET);
		folder.setText("Inbox");
		assertEquals("Inbox", db.getSaveFolderName());
		assertEquals("Inbox", Config.saveFolderName);
		// Blank text counts as empty: two spaces become EasyShare in the field, in the database
		// and in Config.saveFolderName.
		folder.setText("  ");
		assertEquals("EasyShare", folder.getText().toString());
		assertEquals("EasyShare", db.getSaveFolderName());
		assertEquals("EasyShare", Config.saveFolderName);
	}

	@Test
	public void soundAndVibrateSwitchesAreStoredAndRuleTheBeep() {
		// Counts each sound load through the media shadow; each beep loads the sound once, and its
		// length is 100 ms.
		int[] soundsLoaded = {0};
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			soundsLoaded[0]++;
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		SettingActivity page = open();

		page.findViewById(R.id.soundPlayEnableRB).performClick();
		page.findViewById(R.id.vibrateDisableRB).performClick();
		assertTrue(db.isSoundPlayEnable());
		assertFalse(db.isVibrateEnable());
		// Sound on and vibrate off: one load and no vibration.
		Util.playBeepSoundAndVibrate(page, R.raw.beep);
		assertEquals(1, soundsLoaded[0]);
		assertFalse(shadowOf(vibrator).isVibrating());

		page.findViewById(R.id.soundPlayDisableRB).performClick();
		page.findViewById(R.id.vibrateEnableRB).performClick();
		assertFalse(db.isSoundPlayEnable());
		assertTrue(db.isVibrateEnable());
		// Sound off and vibrate on: the count stays at 1 and the vibrator runs for 100 ms.
		Util.playBeepSoundAndVibrate(page, R.raw.beep);
		assertEquals(1, soundsLoaded[0]);
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void wifiModuleSwitchEnablesTheDeviceNameField() {
		// With Wi-Fi Direct the module row is shown and starts off. The device name field is
		// enabled only while the module is on.
		setWifiDirect(true);
		SettingActivity page = open();
		EditText name = field(page, R.id.wifiDeviceNameET);
		assertEquals(View.VISIBLE, page.findViewById(R.id.wifiTransLL).getVisibility());
		assertTrue(checked(page, R.id.wifiTransDisableRB));
		assertFalse(name.isEnabled());
		page.findViewById(R.id.wifiTransEnableRB).performClick();
		assertTrue(name.isEnabled());
		page.findViewById(R.id.wifiTransDisableRB).performClick();
		assertFalse(name.isEnabled());
	}

	@Test
	public void sponsorAnswersUnpaidUntilTheTestOwnsThePurchase() {
		// The main page is built first so its banner exists when the purchase hides it. Destroying
		// it at the end stops its receiver and clears the static banner field.
		ActivityController<PageControlActivity> main = Robolectric.buildActivity(PageControlActivity.class).setup();
		SettingActivity page = open();
		LinearLayout sponsor = (LinearLayout) page.findViewById(R.id.sponsorLL);
		assertEquals(View.VISIBLE, sponsor.getVisibility());

		// Without the purchase, a click shows the sponsorship alert and leaves ads on. Once the
		// purchase is owned, the same click turns ads off and hides both the main page's banner
		// and the sponsor row.
		sponsor.getChildAt(0).performClick();
		assertEquals(page.getString(R.string.sponsorship_alert_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(Config.adEnable);

		IabHelper.setOwnedSkuForTest("iab_no_ad");
		sponsor.getChildAt(0).performClick();
		assertFalse(Config.adEnable);
		assertEquals(View.GONE, main.get().findViewById(R.id.adView).getVisibility());
		assertEquals(View.GONE, sponsor.getVisibility());
		main.destroy();
	}

	@Test
	public void ownedPurchaseHidesSponsorRowAndBannerAtStart() {
		IabHelper.setOwnedSkuForTest("iab_no_ad");
		// Opening the settings page with the purchase owned leaves Config.adEnable false, and the
		// main page reads that in onCreate to hide its banner.
		assertEquals(View.GONE, open().findViewById(R.id.sponsorLL).getVisibility());
		ActivityController<PageControlActivity> main = Robolectric.buildActivity(PageControlActivity.class).setup();
		assertEquals(View.GONE, main.get().findViewById(R.id.adView).getVisibility());
		main.destroy();
	}
}
