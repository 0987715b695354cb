/*
 * Checks the whole start path. It finds the launcher activity through the package manager's launch
 * intent and builds it by reflection, so the test follows whatever class the manifest names. It
 * then checks the main page's list adapter and visible banner, waits until something accepts
 * connections on port 55688, and follows the settings button.
 */
package com.sollavex.easyshare.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.sollavex.easyshare.R;
import com.sollavex.easyshare.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts from the manifest's launcher intent. The README's start command runs this. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensMainPageThatListensAndOpensSettings() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.sollavex.easyshare");
		Class<? extends Activity> start = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, launch).setup();
		Activity page = controller.get();

		assertTrue(((ListView) page.findViewById(R.id.fileLV)).getAdapter() instanceof FilePageAdapter);
		assertEquals(View.VISIBLE, page.findViewById(R.id.adView).getVisibility());
		Wait.untilListening(55688);

		// The settings button is the second child of the layout that holds the banner, and
		// clicking it must start SettingActivity. Destroying the page at the end shuts its
		// receiver down.
		Button settings = (Button) ((LinearLayout) page.findViewById(R.id.adView).getParent()).getChildAt(1);
		settings.performClick();
		assertEquals(SettingActivity.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		controller.destroy();
	}
}
